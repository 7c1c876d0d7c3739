// Open action of the exported PDF: prints it straight to the template's printer.
// $printerName is replaced with the printer name when the PDF is written.
var pp = this.getPrintParams();
pp.printerName = "$printerName";
pp.interactive = pp.constants.interactionLevel.automatic;
this.print(pp);
