/*
 * Parses a printer descriptor and connects to that printer through the shared extension context. A
 * descriptor with a comma is split into TYPE and ADDRESS, and the type is upper-cased; anything
 * else is taken whole as the address of a GENERIC printer. Bluetooth is readied on every call,
 * then the type picks a branch: GENERIC opens a Bluetooth connection unless one is already
 * flagged, BIX initializes and connects the context's printer, and POWAPOS stores the address and
 * starts PowaPOS. Each caught exception is logged, and the function then returns null.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import android.bluetooth.BluetoothAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import ph.com.seldenix.iportfolio.ext.CBluetoothDevice;
import ph.com.seldenix.iportfolio.ext.CNativeExtensionContext;

/**
 * FnInitializePrinter.java
 *
 * Initializes the selected printer from "TYPE,ADDRESS" or a bare address
 * Returns 1 for a generic bluetooth printer, 2 for a Bixolon or PowaPOS printer
 *
 */
public class FnInitializePrinter implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        CNativeExtensionContext btContext = (CNativeExtensionContext)context;
        CNativeExtensionContext._context = btContext;
        FREObject result = null;
        try
        {
            String deviceInfo = args[0].getAsString();
            String deviceAddress = "";
            // Only the first two tokens are used, so "BIX,addr" gives type BIX and address addr. A
            // bare address has no comma and gives one token, and an empty string also gives one
            // token and an empty address.
            String[] tokens = deviceInfo.split(",");
            if( tokens.length > 1 )
            {
                // Upper-casing lets the exact equals("GENERIC") check below also match a
                // descriptor such as "generic,addr".
                btContext.mPrinterType = tokens[0].toUpperCase();
                deviceAddress = tokens[1];
            }
            else
            {
                btContext.mPrinterType = "GENERIC";
                deviceAddress = deviceInfo;
            }

            btContext.bluetooth = BluetoothAdapter.getDefaultAdapter();
            btContext.extensionActivity = btContext.getActivity();
            btContext.registerBroadcast();
            btContext.enableBluetooth();

            // A type that matches none of the three branches leaves result null, although
            // Bluetooth has already been enabled above.
            if( btContext.mPrinterType.equals("GENERIC") )
            {
                // When the context already reports a connection, nothing is reopened and null is
                // returned instead of 1.
                if(!btContext.isConnected)
                {
                    CNativeExtensionContext._context = btContext;
                    btContext.extensionActivity = btContext.getActivity();
                    btContext.bluetooth = BluetoothAdapter.getDefaultAdapter();
                    btContext.mTerminalPrinterAddress = deviceAddress;
                    btContext.mbtPrinter = new CBluetoothDevice(deviceAddress);
                    btContext.mbtPrinter.openBTConnection();
                    // 1 tells the caller that a generic Bluetooth printer was set up.
                    result = FREObject.newObject(1);
                }
            }
            else if( btContext.mPrinterType.equalsIgnoreCase("BIX") )
            {
                btContext.logInfo("FnInitializePrinter::Bixolon printer");
                btContext.initializePrinter();
                btContext.mPrinter.connect(deviceAddress);
                btContext.mTerminalPrinterAddress =  deviceAddress;
                result = FREObject.newObject(2);
            }
            else if( btContext.mPrinterType.equalsIgnoreCase("POWAPOS") )
            {
                // The address is stored in mBarcodeAddress before initializePowaPOS runs.
                btContext.mBarcodeAddress = deviceAddress;
                btContext.initializePowaPOS();
                result = FREObject.newObject(2);
            }
        }
        catch (FREWrongThreadException e)
        {
            btContext.logException("FnInitializePrinter::FREWrongThreadException > " + e.getMessage());
        }
        catch (IllegalStateException e) {
            btContext.logException("FnInitializePrinter::IllegalStateException > " + e.getMessage());
        }
        catch (FRETypeMismatchException e) {
            btContext.logException("FnInitializePrinter::FRETypeMismatchException > " + e.getMessage());
        }
        catch (FREInvalidObjectException e) {
            btContext.logException("FnInitializePrinter::FREInvalidObjectException > " + e.getMessage());
        }
        catch (Exception e) {
            btContext.logException("FnInitializePrinter::Exception > " + e.getMessage());
        }
        // Null whenever an exception was caught, the generic printer was already connected or the
        // type was unknown.
        return result;
    }
}
