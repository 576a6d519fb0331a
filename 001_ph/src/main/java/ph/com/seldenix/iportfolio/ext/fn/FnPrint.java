/*
 * Prints text on a printer described by an ActionScript object and builds that printer by
 * reflection. call takes the printer object and the text. getPrinter asks the object for its type
 * and a JSON serialization, instantiatePrinter loads the type as a class name, and
 * initializePrinter copies JSON values into the new instance through its @Required setters.
 * CPrinterManager then prints, and the outcome is reported as a status event. The context field is
 * set at the start of call and read by the helpers to send error events, so the helpers rely on
 * call having run first.
 */
package ph.com.seldenix.iportfolio.ext.fn;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ph.com.seldenix.iportfolio.ext.CPrinter;
import ph.com.seldenix.iportfolio.ext.CPrinterManager;
import ph.com.seldenix.iportfolio.ext.CUsbPrinter;
import ph.com.seldenix.iportfolio.hw.printer.annotation.Required;

public class FnPrint implements FREFunction {

    /**
     * The helpers use this to dispatch status events, and each call overwrites it.
     */
    private FREContext context;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        this.context = context;
        try {
            // Get printer configuration
            FREObject printerConf = args[0];
            // Get data to print
            String data = args[1].getAsString();
            // Create PrinterManager main class
            CPrinterManager printerManager = new CPrinterManager();
            // Get the printer based on the configuration
            CPrinter printer = getPrinter(printerConf);
            // Call the printers method
            printerManager.print(printer, data);
            // Sent only if every step returns without throwing. Other RuntimeExceptions, including
            // a NullPointerException from a null printer, send "Printer error" instead. An
            // IllegalStateException and the FRE exceptions are rethrown wrapped and leave call.
            context.dispatchStatusEventAsync("PRINT_SUCCESS", "PRINT_SUCCESS");
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        } catch (FRETypeMismatchException e) {
            throw new RuntimeException(e);
        } catch (FREInvalidObjectException e) {
            throw new RuntimeException(e);
        } catch (FREWrongThreadException e) {
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            // The status code carries the message and the level is ERROR, the same pattern the
            // helpers use for their error events.
            context.dispatchStatusEventAsync("Printer error", "ERROR");
        }
        return null;
    }

    /**
     * Loads the class named by type, a fully qualified name, and creates it with its no-argument
     * constructor. Any caught failure leaves the result null, after either an error event or a
     * printed stack trace.
     */
    public CPrinter instantiatePrinter(String type) {
        CPrinter instance = null;

        try {
            instance = (CPrinter) Class.forName(type).newInstance();
        } catch (InstantiationException e) {
            context.dispatchStatusEventAsync("Internal Error: cannot initialize printer", "ERROR");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            context.dispatchStatusEventAsync("Wrong printer type", "ERROR");
        }

        return instance;

    }

    /**
     * Calls getType and serialize on the ActionScript object, and the serialized string must be
     * JSON. Only a JSONException sends an event; the other caught exceptions return null without
     * one.
     */
    public CPrinter getPrinter(FREObject printerObject) {

        CPrinter printer = null;

        try {
            FREObject typeAs = printerObject.callMethod("getType", null);
            String type = typeAs.getAsString();

            FREObject serializedAs = printerObject.callMethod("serialize", null);
            String serialize = serializedAs.getAsString();

            JSONTokener jsonToken = new JSONTokener(serialize);

            // The configuration is applied to the instance just created from the type name.
            printer = initializePrinter(instantiatePrinter(type), new JSONObject(jsonToken));

        } catch (IllegalStateException e) {
        } catch (FRETypeMismatchException e) {
        } catch (FREInvalidObjectException e) {
        } catch (FREWrongThreadException e) {
        } catch (JSONException e) {
            context.dispatchStatusEventAsync("Check printer configuration", "ERROR");
        } catch (FREASErrorException e) {
        } catch (FRENoSuchNameException e) {
        }

        return printer;
    }

    public CPrinter initializePrinter(CPrinter printer, JSONObject object) {
        // Get all methods from printer instance
        Method[] methods = printer.getClass().getMethods();
        // getMethods includes inherited public methods, so @Required setters declared in a
        // superclass are filled too.
        for (Method m : methods) {
            // If method is annotated with @Required
            if (m.isAnnotationPresent(Required.class)) {
                try {
                    //Get field name from method
                    String field = m.getName().substring(3, m.getName().length())
                            .toLowerCase(Locale.getDefault());
                    // Set value to printer
                    m.invoke(printer, object.get(field));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // a required setting is missing
                    context.dispatchStatusEventAsync("Check printer configuration", "ERROR");
                    return null;
                }
            }

        }
        // USB printers need an Android context
        if (printer instanceof CUsbPrinter) {
            CUsbPrinter usbPrinter = (CUsbPrinter) printer;
            usbPrinter.setContext(this.context.getActivity().getBaseContext());
        }

        return printer;
    }

    /**
     * True for a name that starts with "set" and has exactly one parameter; setPort(int)
     * qualifies, while setup() fails on the parameter count.
     */
    public static boolean isSetter(Method method) {
        return (method.getName().startsWith("set") && method.getParameterTypes().length == 1);
    }

}
