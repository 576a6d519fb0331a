package ph.com.seldenix.iportfolio.scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.adobe.fre.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ph.com.seldenix.iportfolio.ext.*;
import ph.com.seldenix.iportfolio.ext.fn.FnPrint;
import ph.com.seldenix.iportfolio.standin.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
  List<String> events = new ArrayList<>();
  FREContext ctx;
  Activity act;
  void setup() {
    act = Robolectric.buildActivity(Activity.class).setup().get();
    FREContext.setHost(new FREContext.Host() {
      public Activity getActivity() { return act; }
      public void onStatusEvent(FREContext c, String code, String level) { events.add(code + " " + level); System.out.println("EVENT " + code + " " + level); }
    });
    ctx = new FREContext() { public Map<String, FREFunction> getFunctions() { return null; } public void dispose() {} };
  }
  FREObject printer(String type, String json) {
    return new FREObject(null) {
      @Override public FREObject callMethod(String m, FREObject[] a) throws FREWrongThreadException {
        return FREObject.newObject(m.equals("getType") ? type : json);
      }
    };
  }
  static boolean aw(PrinterStandIn p, String t, long ms) throws Exception { for (long e = System.currentTimeMillis() + ms; System.currentTimeMillis() < e; Thread.sleep(10)) { shadowOf(Looper.getMainLooper()).idle(); if (p.received().contains(t)) return true; } return false; }
  @Test public void net() throws Exception {
    setup();
    NetworkPrinter p = new NetworkPrinter();
    new FnPrint().call(ctx, new FREObject[]{printer("ph.com.seldenix.iportfolio.ext.CNetworkPrinter", "{\"path\":\"127.0.0.1\",\"port\":" + p.getPort() + "}"), FREObject.newObject("Hello net")});
    assertTrue(aw(p, "Hello net", 5000));
    System.out.println(events);
  }
  @Test public void smb() throws Exception {
    setup();
    long t = System.currentTimeMillis();
    try (SambaPrinterShare p = new SambaPrinterShare()) {
      System.out.println("started in " + (System.currentTimeMillis() - t));
      new FnPrint().call(ctx, new FREObject[]{printer("ph.com.seldenix.iportfolio.ext.CSharedPrinter", "{\"path\":\"" + p.getUrl() + "\"}"), FREObject.newObject("Hello smb")});
      assertTrue(aw(p, "Hello smb", 10000));
      System.out.println("done in " + (System.currentTimeMillis() - t) + " " + p.received());
    }
  }
  @Test public void usb() throws Exception {
    setup();
    UsbPrinter p = new UsbPrinter(act);
    new FnPrint().call(ctx, new FREObject[]{printer("ph.com.seldenix.iportfolio.ext.CUsbPrinter", "{}"), FREObject.newObject("Hello usb")});
    for (int i = 0; i < 100 && !p.received().contains("Hello usb"); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    assertTrue(p.received(), aw(p, "Hello usb", 100));
  }
  @Test public void bt() throws Exception {
    setup();
    SerialBluetoothPrinter p = new SerialBluetoothPrinter("00:11:22:33:44:55");
    CBluetoothDevice d = new CBluetoothDevice("00:11:22:33:44:55");
    d.openBTConnection();
    assertEquals(0, d.sendData("Hello bt"));
    assertTrue(aw(p, "Hello bt", 2000));
  }
}
