/*
 * Lets a component accept files dragged from the desktop, offering a copy action only when the
 * drag carries a file list. On drop, each file is passed to dropFile in order, and the outcome is
 * reported back to the drag source.
 */
package zaldetra.app.commons;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

/**
 * Accepts files dropped from the desktop and hands each one to dropFile. Drags that carry no file
 * list are rejected.
 */
public abstract class DragAndDrop extends DropTargetAdapter {

    public abstract void dropFile(File file);

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        // Entering is checked the same way as moving over, so a drag is accepted or rejected from
        // its first event.
        dragOver(dtde);
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dtde.rejectDrag();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void drop(DropTargetDropEvent dtde) {
        if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.rejectDrop();
            return;
        }
        // The drop must be accepted before getTransferData is called.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            for (File file : files) {
                dropFile(file);
            }
            dtde.dropComplete(true);
        } catch (Exception e) {
            // An exception thrown by dropFile also ends up here, so the files after it are skipped
            // and the drop is reported as failed.
            dtde.dropComplete(false);
        }
    }
}
