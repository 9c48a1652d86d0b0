/*
 * Entry point of the MIDlet, keeping the display, the screens and the distributor code in static
 * fields so that other classes can switch screens without a reference to the app. startApp records
 * the app and runs init only on its first call. init builds and loads the main canvas, starts its
 * thread and sets its state. The static helpers move the display between an alert, a dialog form,
 * the face picker and the main canvas. showForm and typeChar turn main-screen rendering off, and
 * showMainScreen turns it back on.
 */
package fenmeRio;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.FacePicker;
import unnamed.BattleController;
import unnamed.DialogForm;

public class FenmeRio extends MIDlet {
   public static FenmeRio app;
   public static boolean initialized = false;
   public static Display display;
   public static String serialId = "100416001";
   public static String pendingUrl = null;
   public static String spreaderCode;
   public static boolean alphaSupported;
   private static Random random = new Random();
   protected static MainCanvas mainScreen;
   protected static DialogForm formScreen;
   static FacePicker facePicker;

   public void startApp() {
      // getAppProperty returns null when the descriptor lacks the attribute, so a fixed default
      // code is used then.
      spreaderCode = this.getAppProperty("Spreader-Code");
      if(spreaderCode == null) {
         spreaderCode = "155cn";
      }

      app = this;
      // The static flag makes later startApp calls, such as on resume after pauseApp, only refresh
      // app and not rebuild the screens.
      if(!initialized) {
         this.init();
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public void exitToUrl(String url) {
      // If platformRequest throws, the exception is swallowed before destroyApp runs, so the app
      // keeps running.
      try {
         this.platformRequest(url);
         this.destroyApp(true);
         this.notifyDestroyed();
      } catch (Exception e) {
         ;
      }

   }

   public void openLink(String url) {
      try {
         if(url == null) {
            // A null url opens a fixed default address.
            this.platformRequest("http://www.publisher.example");
         } else {
            this.platformRequest(url);
         }
      } catch (Exception e) {
         ;
      }

   }

   public void init() {
      initialized = true;
      display = Display.getDisplay(app);
      if(mainScreen == null) {
         mainScreen = new MainCanvas();
         mainScreen.loadGame();
      }

      // MIDP reports 2 alpha levels on displays with only opaque and transparent pixels, so a
      // count above 2 means real blending is available.
      alphaSupported = display.numAlphaLevels() > 2;
      display.setCurrent(mainScreen);
      (new Thread(mainScreen)).start();
      mainScreen.setState((byte)1);
   }

   public static void showAlert(String message, int timeout) {
      Alert alert = new Alert("");
      alert.setString(message);
      alert.setTimeout(timeout);
      display.setCurrent(alert);
      if(MainCanvas.screenState == 3) {
         BattleController.screenState = 1;
      }

   }

   /**
    * Type 4 shows DialogForm.debugForm rather than the new form and leaves main rendering on. Any
    * failure prints the trace and falls back to BattleController.loadMenuRes.
    */
   public static void showForm(byte type, String text) {
      try {
         formScreen = null;
         MainCanvas.gameAction = 0;
         formScreen = new DialogForm(type, text);
         if(type != 4) {
            display.setCurrent(formScreen);
            mainScreen.renderEnabled = false;
         } else {
            display.setCurrent(DialogForm.debugForm);
         }
      } catch (Exception e) {
         e.printStackTrace();
         BattleController.loadMenuRes();
      }

   }

   /**
    * Main rendering stops even when no form exists. A space only brings the form back without
    * adding to it.
    */
   public static void typeChar(char ch) {
      mainScreen.renderEnabled = false;
      if(formScreen != null) {
         display.setCurrent(formScreen);
         if(ch != 32) {
            formScreen.appendChar(ch);
         }
      }

   }

   public static void showFacePicker() {
      if(facePicker == null) {
         facePicker = new FacePicker();
         facePicker.setFullScreenMode(true);
      }

      display.setCurrent(facePicker);
   }

   /**
    * This undoes showForm: it resumes rendering, flags the battle screen for refresh, shows
    * MainCanvas.instance and drops the form.
    */
   public static void showMainScreen() {
      mainScreen.renderEnabled = true;
      BattleController.needsRefresh = true;
      display.setCurrent(MainCanvas.instance);
      formScreen = null;
   }
}
