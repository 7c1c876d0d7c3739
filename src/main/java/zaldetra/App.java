package zaldetra;

import java.awt.EventQueue;

import juno.util.Strings;

import zaldetra.app.MainFrame;
import zaldetra.app.ads.AdvertisingDialog;
import zaldetra.app.commons.Notification;
import zaldetra.app.commons.Toast;
import zaldetra.app.pdf.utils.PdfManager;
import zaldetra.schedule.TaskScheduler;
import zaldetra.storage.AppData;
import zaldetra.utils.Log;
import zaldetra.utils.SslUtils;
import zaldetra.utils.SwingUtil;
import zaldetra.utils.SysInfo;

/**
 * Clase principal de la aplicación
 */
public final class App
{

   final TaskScheduler scheduler;


   public App()
   {
      this.scheduler = new TaskScheduler();
   }

   /**
    * Ejecuta el inicio de la aplicación.
    *
    * @throws Exception si ocurre un error al recuperar y almacenar los datos del dispositivo
    */
   public void onStart() throws Exception
   {
      Log.i("[App] onStart: iniciando aplicación");

      // This runs before the UI is queued, so a missing device id makes onStart throw and no
      // window is ever shown.
      retrieveAndStoreDeviceInfo();

      // iniciar la IU de la aplicación
      EventQueue.invokeLater(this::createUI);
   }

   /**
    * Detiene la aplicación.
    */
   public void onStop()
   {
      Log.i("[App] onStop: deteniendo aplicación");
      // The shutdown hook calls this, possibly before createUI has started the scheduler.
      this.scheduler.cancel();
   }

   /**
    * Crea y muestra la ventana principal de la aplicación
    */
   public void createUI()
   {
      UI.init();

      // configurar el nombre de la aplicación para las notificaciones
      Notification.setAppName("PDF Label CUT LD");

      // When PdfManager reaches its trial limit, this handler shows the advertising dialog over
      // the main frame and returns the dialog's result.
      PdfManager.setTrialLimitHandler(() -> {
         MainFrame mainFrame = MainFrame.getInstance();
         return new AdvertisingDialog(mainFrame, true).showDialog(mainFrame);
      });

      // for debug mode
      if (Log.isDebug()) {
         Toast.makeToast(null, "Modo debugger activado", 6000).show();
      }

      MainFrame main = MainFrame.getInstance();
      main.setVisible(true);

      // The scheduler starts only after the main frame is visible, on the event thread.
      this.scheduler.start();
   }

   /**
    * Recupera y almacena los datos del dispositivo.
    *
    * @throws Exception si ocurre un error al recuperar y almacenar los datos del dispositivo
    */
   public void retrieveAndStoreDeviceInfo() throws Exception
   {
      SysInfo sysInfo = SysInfo.get();

      String deviceId = sysInfo.serialnumber;
      // A null or empty serial number stops startup, and main shows the error in a dialog.
      if (Strings.isEmpty(deviceId)) {
         throw new Exception("Could not find the app code");
      }

      AppData appData = AppData.get();
      // Colons are removed, so "AA:BB:CC" becomes "AABBCC". This is the device id the API clients
      // send, and guardarOrFail throws if it cannot be stored.
      appData.deviceId = deviceId.replace(":", "");
      appData.guardarOrFail();
   }

   public static void main(String[] args)
   {
      // Esta propiedad permite utilizar los perfiles ICC incrustados en los documentos.
      System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");

      // This must be set before any networking class is used, or it has no effect.
      System.setProperty("java.net.preferIPv4Stack", "true");

      SslUtils.installMergedTrustManager(); // usar certificados bundled + SO

      final App app = new App();

      // shutdown hook
      Runtime runtime = Runtime.getRuntime();
      // On JVM exit this runs onStop, which cancels the scheduled tasks.
      runtime.addShutdownHook(new Thread()
      {
         @Override
         public void run()
         {
            app.onStop();
         }
      });

      try {
         app.onStart();
      }
      catch (Exception e) {
         // The parent is null because no window exists yet when startup fails.
         SwingUtil.showError(null, e);
      }
   }
}
