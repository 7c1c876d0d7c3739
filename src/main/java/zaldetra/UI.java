package zaldetra;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.LookAndFeel;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import zaldetra.app.commons.LabelListCell;

/**
 * Utilidades para la interfaz de usuario
 */
public final class UI
{

   public static final Color FREE_COLOR = new Color(0xCC0000);

   public static final Color PRO_COLOR = Color.decode("#46B39C");

   /**
    * Default primary color
    */
   private static final Color PRIMARY_COLOR = Color.decode("#3B82F6");

   /**
    * Hover is one darker() step from the primary color and pressed is two steps; makePrimary uses
    * both for fills and borders.
    */
   private static final Color PRIMARY_HOVER_COLOR = PRIMARY_COLOR.darker();

   private static final Color PRIMARY_PRESSED_COLOR = PRIMARY_HOVER_COLOR.darker();

   /**
    * This is read when the class loads, before init installs FlatLaf, so it names the platform
    * look and feel rather than FlatLaf.
    */
   public static final String FILE_CHOOSER_LOOK_AND_FEEL = UIManager.getSystemLookAndFeelClassName();

   public static void init()
   {
      // Tooltips stay on screen for 8000 ms, which is 8 seconds.
      ToolTipManager.sharedInstance().setDismissDelay(8000);

      setLookAndFeel(new FlatIntelliJLaf());
   }

   /**
    * Establece el look and feel personalizado de la aplicación
    *
    * @param lookAndFeel look and feel a establecer
    */
   public static void setLookAndFeel(LookAndFeel lookAndFeel)
   {
      try {
         // The overrides below only take effect if this call succeeds. On failure the exception is
         // just printed and the previous look and feel stays.
         UIManager.setLookAndFeel(lookAndFeel);

         UIManager.put("Component.accentColor", PRO_COLOR);

         UIDefaults uiDefaults = UIManager.getDefaults();
         // set label to be painted on JList cells
         uiDefaults.put("List.cellRenderer", new LabelListCell());

         UIManager.put("TitlePane.foreground", new Color(255, 255, 255));
         UIManager.put("TitlePane.embeddedForeground", Color.LIGHT_GRAY);
         UIManager.put("TitlePane.background", new Color(48, 50, 52));
         UIManager.put("RootPane.background", new Color(48, 50, 52));

         // An arc of 12 gives buttons, components and text fields the same corner rounding.
         UIManager.put("Button.arc", 12);
         UIManager.put("Component.arc", 12);
         UIManager.put("TextComponent.arc", 12);
      }
      catch (Exception e) {
         System.err.println("An Exception occured: " + e);
      }
   }

   public static void setLookAndFeel(String lookAndFeel)
   {
      try {
         // This variant takes a class name, such as FILE_CHOOSER_LOOK_AND_FEEL, and applies none
         // of the overrides that the LookAndFeel variant adds.
         UIManager.setLookAndFeel(lookAndFeel);
      }
      catch (Exception e) {
         System.out.println("An Exception occured: " + e);
      }
   }

   /**
    * Hace que un botón tenga el estilo de un botón primario.
    *
    * @param button botón a modificar
    */
   public static void makePrimary(AbstractButton button)
   {
      Map<String, Object> style = new HashMap<>();
      style.put("background", PRIMARY_COLOR);
      style.put("foreground", Color.WHITE);
      style.put("hoverBackground", PRIMARY_HOVER_COLOR);
      style.put("pressedBackground", PRIMARY_PRESSED_COLOR);
      style.put("borderColor", PRIMARY_HOVER_COLOR);
      style.put("hoverBorderColor", PRIMARY_PRESSED_COLOR);
      style.put("focusedBorderColor", PRIMARY_PRESSED_COLOR);
      style.put("borderWidth", 1f);
      // This replaces any FlatLaf style the button already had with this map.
      button.putClientProperty(FlatClientProperties.STYLE, style);
   }

   public static FlatSVGIcon svgIcon(String path, int width, int height, Color color)
   {
      // The filter maps every color to the given one, so the whole icon is drawn in that single
      // color.
      return new FlatSVGIcon(path, width, height).setColorFilter(new FlatSVGIcon.ColorFilter(c -> color));
   }
}
