/*
 * Single shared object that the SDK's parts report to through the PowaPOSCallback interface. Each
 * report method wraps its arguments in a Call. post takes one snapshot of the current callback and
 * queues the Call on the main looper, so the app's callback always runs on the main thread and
 * never inside the reporting code. setCallback may be called at any time; a report goes to
 * whichever callback was set when it was posted.
 */
package com.calbelia.android.sdk.powapos.core.callbacks;

import android.os.Handler;
import android.os.Looper;

import com.calbelia.android.sdk.powapos.common.base.PowaEnums;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.dataobjects.PowaFirmwareInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * The SDK's parts report here; each call is handed to the callback PowaPOS set, on the main looper.
 * Calls made while no callback is set are dropped.
 */
public class PowaPOSCallbackIntMgr implements PowaPOSCallback {

    /**
     * Created eagerly with the class, so getInstance needs no locking and always returns this one
     * object.
     */
    private static final PowaPOSCallbackIntMgr instance = new PowaPOSCallbackIntMgr();

    /**
     * Written by setCallback and read by post on whatever thread reports; volatile makes a new
     * callback visible to those threads.
     */
    private volatile PowaPOSCallback callback;

    /**
     * One deferred report: which method to call, with its arguments already captured as finals.
     */
    private interface Call {
        void on(PowaPOSCallback callback);
    }

    public static PowaPOSCallbackIntMgr getInstance() {
        return instance;
    }

    /**
     * Passing null stops delivery of later reports. Calls already queued still reach the callback
     * captured when they were posted.
     */
    public void setCallback(PowaPOSCallback callback) {
        this.callback = callback;
    }

    private void post(final Call call) {
        // Read once into a local, so the null check and the delivery use the same callback even if
        // setCallback runs in between.
        final PowaPOSCallback target = callback;
        if (target != null) {
            // A new Handler is made each time, but all of them bind the main looper, so Calls
            // posted from one thread run in the order they were posted. A report made on the main
            // thread is still queued and runs after the current message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    call.on(target);
                }
            });
        }
    }

    /**
     * Every method below follows one pattern: copy the arguments into a Call and hand it to post,
     * which drops the Call when no callback is set.
     */
    @Override
    public void onMCUInitialized(final PowaPOSEnums.InitializedResult result) {
        // result is final so that the anonymous Call can capture it for the later run.
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUInitialized(result);
            }
        });
    }

    @Override
    public void onMCUConnectionStateChanged(final PowaEnums.ConnectionState state) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUConnectionStateChanged(state);
            }
        });
    }

    @Override
    public void onMCUFirmwareHistoryResult(final PowaPOSEnums.PowaFirmwareHistoryResult result, final ArrayList<PowaFirmwareInfo> updateHistory) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUFirmwareHistoryResult(result, updateHistory);
            }
        });
    }

    @Override
    public void onMCUAvailableFirmwareResult(final PowaPOSEnums.PowaFirmwareAvailableResult result, final PowaFirmwareInfo availableFirmware) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUAvailableFirmwareResult(result, availableFirmware);
            }
        });
    }

    /**
     * The firmware array itself is handed on, not a copy, so the app sees whatever the array holds
     * when the Call runs.
     */
    @Override
    public void onMCUFirmwareDownloaded(final PowaPOSEnums.PowaFirmwareDownloadResult result, final PowaFirmwareInfo firmwareInfo, final byte[] firmware) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUFirmwareDownloaded(result, firmwareInfo, firmware);
            }
        });
    }

    @Override
    public void onMCUFirmwareUpdateStarted() {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUFirmwareUpdateStarted();
            }
        });
    }

    /**
     * Each progress value is its own queued Call, so a burst of progress reports reaches the app
     * one message at a time, in order.
     */
    @Override
    public void onMCUFirmwareUpdateProgress(final int updateProgress) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUFirmwareUpdateProgress(updateProgress);
            }
        });
    }

    @Override
    public void onMCUFirmwareUpdateFinished() {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUFirmwareUpdateFinished();
            }
        });
    }

    @Override
    public void onMCUBootloaderUpdateStarted() {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUBootloaderUpdateStarted();
            }
        });
    }

    @Override
    public void onMCUBootloaderUpdateProgress(final int updateProgress) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUBootloaderUpdateProgress(updateProgress);
            }
        });
    }

    @Override
    public void onMCUBootloaderUpdateFinished() {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUBootloaderUpdateFinished();
            }
        });
    }

    @Override
    public void onMCUBootloaderUpdateFailed(final PowaPOSEnums.BootloaderUpdateError updateError) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUBootloaderUpdateFailed(updateError);
            }
        });
    }

    /**
     * The map reference is passed as is; the app receives the same Map object the reporter built.
     */
    @Override
    public void onMCUSystemConfiguration(final Map<String, String> configuration) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onMCUSystemConfiguration(configuration);
            }
        });
    }

    /**
     * A null status is forwarded as is; nothing here checks arguments.
     */
    @Override
    public void onRotationSensorStatus(final PowaPOSEnums.RotationSensorStatus status) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onRotationSensorStatus(status);
            }
        });
    }

    @Override
    public void onPrintJobResult(final PowaPOSEnums.PrintJobResult result) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onPrintJobResult(result);
            }
        });
    }

    @Override
    public void onPrinterOutOfPaper() {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onPrinterOutOfPaper();
            }
        });
    }

    @Override
    public void onCashDrawerAttached() {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onCashDrawerAttached();
            }
        });
    }

    @Override
    public void onCashDrawerDetached() {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onCashDrawerDetached();
            }
        });
    }

    @Override
    public void onCashDrawerStatus(final PowaPOSEnums.CashDrawerStatus status) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onCashDrawerStatus(status);
            }
        });
    }

    @Override
    public void onUSBDeviceAttached(final PowaPOSEnums.PowaUSBCOMPort port) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onUSBDeviceAttached(port);
            }
        });
    }

    @Override
    public void onUSBDeviceDetached(final PowaPOSEnums.PowaUSBCOMPort port) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onUSBDeviceDetached(port);
            }
        });
    }

    /**
     * Port and data travel together in one Call, so the app never receives data apart from the
     * port it came from.
     */
    @Override
    public void onUSBReceivedData(final PowaPOSEnums.PowaUSBCOMPort port, final byte[] data) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onUSBReceivedData(port, data);
            }
        });
    }

    @Override
    public void onScannerInitialized(final PowaPOSEnums.InitializedResult result) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onScannerInitialized(result);
            }
        });
    }

    @Override
    public void onScannerConnectionStateChanged(final PowaEnums.ConnectionState state) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onScannerConnectionStateChanged(state);
            }
        });
    }

    /**
     * The two onScannerRead overloads stay distinct because each Call calls c.onScannerRead with
     * the argument's own type.
     */
    @Override
    public void onScannerRead(final String data) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onScannerRead(data);
            }
        });
    }

    @Override
    public void onScannerRead(final byte[] data) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onScannerRead(data);
            }
        });
    }

    /**
     * Title and message are passed to the app unchanged, on the main thread, where showing UI is
     * allowed.
     */
    @Override
    public void onAlert(final String title, final String message) {
        post(new Call() {
            @Override
            public void on(PowaPOSCallback c) {
                c.onAlert(title, message);
            }
        });
    }
}
