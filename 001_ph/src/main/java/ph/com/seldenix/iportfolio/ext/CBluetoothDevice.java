package ph.com.seldenix.iportfolio.ext;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Talks to one paired Bluetooth device, chosen by MAC address, over an RFCOMM serial socket.
 */
public class CBluetoothDevice
{
    /**
     * Generic UUID for serial communication devices.
     */
    protected UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    protected String mBtAddress;

    protected BluetoothSocket mBTSocket = null;

    protected BluetoothConnection mBTConnection = null;

    protected volatile boolean mIsConnected = false;

    public boolean mDeviceFound = false;

    public BluetoothAdapter mBTAdapter = null;

    public BluetoothDevice mBTDevice = null;
    
    protected OutputStream mOutputStream = null;
    
    protected InputStream mInputStream = null;
    
    /**
     * Filled by BluetoothConnection.run. It is replaced, not appended to, each time a new burst of
     * data becomes available.
     */
    protected byte[]  readBuffer;
   
    /**
     * Throws when initialize fails: the adapter is missing or disabled, no bonded device matches,
     * or socket creation throws.
     */
    public CBluetoothDevice( String btMacAddress ) throws Exception 
    {
        boolean status = initialize( btMacAddress );

        // Unable to initialize bluetooth printer
        if(status == false) {
            mDeviceFound = false;            
            throw new Exception( "ipNativeExtension: Unable to initialize Bluetooth. Bluetooth device not found." );
        }
    }

    public void setBTMACAddress( String btMacAddress )
    {
        mBtAddress = btMacAddress;
    }

    public boolean isConnected()
    {
        return mIsConnected;
    }

    public boolean isSocketConnected()
    {
        // Needs the socket made by initialize or openBTConnection. mBTSocket is null before that.
        return mBTSocket.isConnected();
    }

    /**
     * Initialize bluetooth device
     * 
     * @return boolean status
     */
    public boolean initialize()
    {
        return initialize( mBtAddress );
    }

    /**
     * Looks up the paired device matching the stored MAC address.
     * 
     * @return true if the device was found
     */
    public boolean isDeviceConnected()
    {
        // This checks pairing, not a live link. It is true when a bonded device's address matches
        // mBtAddress, ignoring case. It also refreshes mBTAdapter and clears mBTDevice first.
        boolean retStatus = false;

        // initialize bluetooth device
        mBTDevice = null;

        try {
    		// get default bluetooth adaptor
    		mBTAdapter = BluetoothAdapter.getDefaultAdapter();

    		// default bluetooth adaptor is supported and enabled?
    		if(mBTAdapter == null || !mBTAdapter.isEnabled()) {
    			// A missing or disabled adapter returns false and leaves mBTDevice null.
    			return retStatus;
    		}

    		// obtain connected (paired) devices
    		Set< BluetoothDevice > bondedDevices = mBTAdapter
    			.getBondedDevices();

    		// at least one device is paired?
    		if(bondedDevices.size() <= 0) {

    			// no device is paired
    			logInfo( "CGenericBluetoothPrinter::isDeviceConnected > Unable to find device" );
    			return retStatus;
    		}

    		// iterate device
    		Iterator< BluetoothDevice > iter = bondedDevices.iterator();

    		while(iter.hasNext()) {

    			// get paired device
    			BluetoothDevice device = iter.next();

    			// same with specified MAC address?
    			if(device.getAddress().equalsIgnoreCase( mBtAddress ) == true) {

    				// device found
    				mBTDevice = device;
    				// The first matching bonded device wins.
    				break;
    			}
    		}
        }
        catch(NullPointerException nx) {

            // error type
            logError( "CGenericBluetoothPrinter::isDeviceConnected NullPointerException > " + nx.getMessage() );
            return retStatus;
        }
        catch(Exception ex) {

            // error type
            logError( "CGenericBluetoothPrinter::isDeviceConnected Exception > " + ex.getMessage() );
            return retStatus;
        }

        // bluetooth device found?
        if(mBTDevice != null) {
            
            retStatus = true;
        }
        else {
            
            // unable to find paired device
            logInfo( "CGenericBluetoothPrinter::isDeviceConnected Unable to find device (null)" );
        }

        return retStatus;
    }

    /**
     * 
     * @param btMacAddress
     * @return true if the device was found and a connection was created
     */
    public boolean initialize( String btMacAddress )
    {
        // State is reset first, so a failed call leaves mIsConnected and mDeviceFound false. A
        // null or empty address keeps the stored one.
        boolean retStatus = false;

        // default condition
        mIsConnected = false;

        // initialize bluetooth device
        mBTDevice = null;

        // initialize status
        mDeviceFound = false;

        // has paramter?
        if(btMacAddress != null && btMacAddress.length() > 0) {

            // keep MAC Address
            mBtAddress = btMacAddress;
        }

        // has device?
        if(isDeviceConnected() == true && mBTDevice != null) {

            // This only builds the socket; openBTConnection connects it later.
            try {
                
                // close the connection this one replaces
                closeBTConnection();

                // Connect to the printer
                mBTConnection = new BluetoothConnection( mBTDevice );
            }
            catch(IOException iox) {

                // error type
                logError( "CGenericBluetoothPrinter::initialze IOException > " + iox.getMessage() );

                // exit method
                return retStatus;
            }
            catch(Exception ex) {

                // error type
                logError( "CGenericBluetoothPrinter::initialize Exception > " + ex.getMessage() );

                // exit method
                return retStatus;
            }

            // device found
            mDeviceFound = true;

            // set return status
            retStatus = mDeviceFound;
        }

        return retStatus;
    }

    /**
     * Reuses mBTConnection when present, so the connection built by initialize is opened rather
     * than rebuilt. One whose connect failed is rebuilt, as its socket is closed.
     */
    public void openBTConnection() throws IOException
    {
        // bluetooth device is not found?
        if(mBTDevice == null) {
            
            // device not found
            logError( "CGenericBluetoothPrinter::openBTConnected > Device not found" );
            throw new IOException( "Device not found" );
        }

        // no bluetooth connection, or its connect failed?
        if(mBTConnection == null || mIsConnected == false && mBTConnection.connectionThread != null) {
            
            // create bluetooth connection
            mBTConnection = new BluetoothConnection( mBTDevice );
        }

        // open bluetooth connection
        mBTConnection.open();
    }

    /**
     * Clears mBTConnection so the next openBTConnection builds a new one. Calling it again does
     * nothing.
     */
    public void closeBTConnection() throws IOException
    {
        // has connection?
        if(mBTConnection != null) {

            // close connection
            mBTConnection.close();

            // erase bluetooth connection
            mBTConnection = null;
        }
    }

    /**
     * 
     * @param text
     * @return 0 on success, 1 on error
     */
    public int sendData(String text){
        
        // is not connected?
        if(mIsConnected == false || mBTDevice == null) {
            
            // clean connection
            initialize();

            // start connection
            try {

                // start connection
                initialize( mBtAddress );
                
                // open bluetooth connection
                openBTConnection();
               
            }
            catch(IOException io) {
                
                // error type
                logError( "CGenericBluetoothPrinter::(sendData) IOException > " + io.getMessage() );
                return 1;
            }
            catch(Exception ex) {

                // error type
                logError( "CGenericBluetoothPrinter::(sendData) Exception > " + ex.getMessage() );
                return 1;
            }
        }

        // contruct text into bytes array
        byte[] bytes = text.getBytes( Charset.forName("UTF-8"));

        // send data into connected port
        return mBTConnection.write( bytes );
    }
    
    /**
     * The "hh" pattern is a 12-hour clock with no AM/PM marker, so 14:05 logs as 02:05. The
     * timestamp goes into the log tag.
     */
    public void logError( String log )
    {
        // get timestamp
        String ts = DateFormat.format( "yyyy-MM-dd hh:mm:ss" , new Date() ).toString();

        // error type
        Log.e(ts + " ipmo_ane ", log);
    }

    /**
     * Same timestamped tag format as logError.
     */
    public void logInfo( String log )
    {
        // get timestamp
        String ts = DateFormat.format( "yyyy-MM-dd hh:mm:ss" , new Date() ).toString();

        // information type
        Log.i(ts + " ipmo_ane ", log);
    }

    /**
     * Bluetooth connection class
     * 
     */
    private class BluetoothConnection extends Thread {

        /**
         * The thread open starts to connect the socket; write waits for it to end.
         */
        private Thread connectionThread = null;

        /**
         * 
         * @param bt_device
         * @throws IOException
         */
        public BluetoothConnection( final BluetoothDevice bt_device ) throws IOException
        {
            // declare temporary socket pointer
            BluetoothSocket tmp = null;

            // older device?
            if(Build.VERSION.SDK_INT < 10) {
                
                // Below API 10 the socket comes from createRfcommSocket on channel 1 through
                // reflection. Any reflection failure is logged and leaves mBTSocket null. From API
                // 10 the serial UUID is used instead. Either way the outer mBTSocket is
                // overwritten.
                try {
                      
                    // reflect devices method about created of rfcomm socket
                    Method m = bt_device.getClass()
                        .getMethod("createRfcommSocket", int.class);
                         
                    // create bluetooth socket through reflection
                    tmp = ( BluetoothSocket )m.invoke(bt_device, 1);
                    
                } catch (NoSuchMethodException e) {
                    
                    // error type
                    logError( "CGenericBluetoothPrinter::NoSuchMethodException > " + e.getMessage() );                         
                      
                } catch (IllegalArgumentException e) {
                    
                    // error type
                    logError( "CGenericBluetoothPrinter::IllegalArgumentException > " + e.getMessage() );                      
                      
                } catch (IllegalAccessException e) {
                    
                    // error type
                    logError( "CGenericBluetoothPrinter::IllegalAccessException > " + e.getMessage() );                      
                      
                } catch (InvocationTargetException e) {
                    
                    // error type
                    logError( "CGenericBluetoothPrinter::InvocationTargetException > " + e.getMessage() );                     
                }
            }
            else {
                
                // create bluetooth socket
                tmp = bt_device.createRfcommSocketToServiceRecord( BT_UUID );
            }
            
            // set bluetooth socket
            mBTSocket = tmp;
        }

        /**
         * connect() runs on its own thread, so open returns before the link is up; write waits
         * for that thread. mIsConnected is true from here until a connect fails. The streams are
         * fetched right away.
         */
        public void open()
        {
            // connecting, so sendData does not open another connection
            mIsConnected = true;

            // declare server connection thread
            connectionThread = new Thread(new Runnable() {

                public void run()
                {
                    // cancel discover (make connection faster)
                    mBTAdapter.cancelDiscovery();

                    try {

                        // server start connection
                        mBTSocket.connect();

                        // connected
                        mIsConnected = true;
                    }
                    catch(IOException cx) {

                        // On a failed connect, the socket is closed and mIsConnected is set false.
                        try {

                            // default is not connected
                            mIsConnected = false;

                            // close bluetooth socket
                            mBTSocket.close();
                        }
                        catch(IOException io) {

                            // error type
                            logError( "CGenericBluetoothPrinter::open IOException:" + io.getMessage() );
                        }
                        catch(Exception ex) {

                            // error type
                            logError( "CGenericBluetoothPrinter::open Exception: " + ex.getMessage() );
                        }
                    }
                }
            });

            // start connection thread
            connectionThread.start();

            // declare input stream
            InputStream tmpIn = null;

            // declare output stream
            OutputStream tmpOut = null;

            // If a getter throws, the stream already obtained is kept and the other stays null.
            try {

                // get input stream
                tmpIn = mBTSocket.getInputStream();

                // get output stream
                tmpOut = mBTSocket.getOutputStream();

            }
            catch(IOException io) {

                // error type
                logError( "CGenericBluetoothPrinter::open IOException:" + io.getMessage() );                
            }    
            catch(Exception ex) {

                // error type
                logError( "CGenericBluetoothPrinter::open Exception: " + ex.getMessage() );                
            }

            // set input stream
            mInputStream = tmpIn;

            // set output stream
            mOutputStream = tmpOut;

        }

        /**
         * Keeps polling the input stream and collects incoming data into readBuffer.
         */
        public void run()
        {
    		// Runs only if this thread is started. It loops until an exception ends it. Each burst
    		// resets readBuffer and grows it in 1024-byte reads. For example, 1500 available bytes
    		// arrive as reads of 1024 and 476, giving lengths 1024 then 1500. The inner loop
    		// leaves only when read returns -1.
    		try {

    		    // keep polling the input stream
    		    while(true) {

        		    // get input counter
        		    int bytes = mInputStream.available();
                
                    // bytes available?
                    if(bytes > 0) { 

                        // initialize buffer
                        readBuffer = new byte[ 0 ];

                        // initialize buffered data as temporary array
                        byte[] buff = new byte[ 1024 ];

                        // request data to read
                        for( ; ; ) {

                            // get read bytes size from device
                            int k = mInputStream.read( buff , 0 , buff.length ); 

                            // told to stop reading responses?
                            if(k > -1) {

                                // initialize temporary buffer
                                byte[] tbuff = new byte[ readBuffer.length + k ];

                               // copy previous buffer and assign into new buffer
                               System.arraycopy( readBuffer , 0 , tbuff , 0 , readBuffer.length );

                               // copy temporary buffer data to allocated bytes
                               System.arraycopy( buff , 0 , tbuff , readBuffer.length , k );

                               // store temporary buffer into permanent buffer
                               readBuffer = tbuff;
                            }
                            else {
                            
                                // read data from input stream
                                mInputStream.read(readBuffer);
                                break;
                            }
                        }
                    }
                }
            } 
            catch(IOException io) {
                
                // error type
                logError( "CGenericBluetoothPrinter::run IOException:" + io.getMessage() );
            }
            catch(Exception ex) {

                // error type
                logError( "CGenericBluetoothPrinter::run Exception: " + ex.getMessage() );
            }

        }

        /**
         * 
         * @param buffer
         * @return 0 on success, 1 on error
         */
        public int write( final byte [] buffer )
        {
            // Starts as 1, so any exception returns 1. It becomes 0 only after both write and
            // flush succeed. A failed connect closed the socket, so the write then fails.
            int error = 1;
            
    	    try {

                // wait for the connect that open started
                connectionThread.join();

        		// write data into bluetooth output stream
        		mOutputStream.write(buffer);

            // flush data
        	mOutputStream.flush();

            // no error occurred
            error = 0;
            }
             catch(IOException io) {

                // error type
                logError( "CGenericBluetoothPrinter::write IOException:" + io.getMessage() );
            }
            catch(Exception ex) {

                // error type
                logError( "CGenericBluetoothPrinter::write Exception: " + ex.getMessage() );
            }

            return error;
        }

        public void close()
        {
            // The socket is closed before the streams. If an earlier close throws, the later ones
            // are skipped.
            try {

                // finally kill the socket
                mBTSocket.close();

                // close read stream
                mInputStream.close();

                // close write stream
                mOutputStream.close();
            }
            catch(IOException io) {

                // error type
                logError( "CGenericBluetoothPrinter::close IOException:" + io.getMessage() );
            }
            catch(Exception ex) {

                 // error type
                logError( "CGenericBluetoothPrinter::close Exception: " + ex.getMessage() );               
            }
        }
    }

}
