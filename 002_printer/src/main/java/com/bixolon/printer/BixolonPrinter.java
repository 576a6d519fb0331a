package com.bixolon.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bixolon.printer.print.BarCodeManager;
import com.bixolon.printer.print.BitmapManager;
import com.bixolon.printer.property.CodePageManager;
import com.bixolon.printer.property.SecurityManager;
import com.bixolon.printer.service.ServiceManager;
import com.bixolon.printer.utility.Command;

import java.nio.ByteBuffer;

/**
 * @brief 프린터 제어를 위한 클래스.
 * <p>
 * BixolonPrinter 인스턴스를 생성하고, 생성된 인스턴스의 멤버 함수로 프린터를 제어한다.
 * <p>
 * 프린터 명령 수행 결과는 애플리케이션이 전달한 핸들러로 전송된다.
 */
public class BixolonPrinter {

    public static final String TAG = "BixolonPrinter";
    public static final boolean D = false;

    private ServiceManager mServiceManager;
    private boolean mIsPageMode;
    private Handler mApplicationHandler;

    /* 애플리케이션에서 전달 받을 핸들러의 메시지 종류 */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_LOG = 6;
    public static final int MESSAGE_BLUETOOTH_DEVICE_SET = 7;
    public static final int MESSAGE_PRINT_COMPLETE = 8;
    /** 비트맵 이미지 변환이 끝나면 애플리케이션 핸들러로 전달되는 메시지.
     * getMonoPixels의 결과 데이터는 printBitmap(byte[], int, int, int, boolean)로 인쇄할 수 있다.
     * @see BixolonPrinter#getMonoPixels(Bitmap, int, int) */
    public static final int MESSAGE_COMPLETE_PROCESS_BITMAP = 9;
    public static final int MESSAGE_USB_DEVICE_SET = 10;
    public static final int MESSAGE_USB_SERIAL_SET = 11;
    public static final int MESSAGE_NETWORK_DEVICE_SET = 12;

    /** 애플리케이션에서 전달 받을 연결 상태 */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /* 애플리케이션에서 전달 받을 메시지에 사용되는 Data key */
    public static final String KEY_STRING_DEVICE_NAME = "device_name";
    public static final String KEY_STRING_TOAST = "toast";
    public static final String KEY_STRING_MSR_TRACK1 = "msr_track1";
    public static final String KEY_STRING_MSR_TRACK2 = "msr_track2";
    public static final String KEY_STRING_MSR_TRACK3 = "msr_track3";
    public static final String KEY_STRING_PRINTER_ID = "printer_id";
    public static final String KEY_STRING_DIRECT_IO = "direct_io";
    public static final String KEY_STRING_CODE_PAGE = "code_page";
    public static final String KEY_STRING_MONO_PIXELS = "mono_pixels";

    /* MSR 모드 */
    public static final int MSR_MODE_TRACK123_COMMAND = 0x41;
    public static final int MSR_MODE_TRACK1_AUTO = 0x42;
    public static final int MSR_MODE_TRACK2_AUTO = 0x43;
    public static final int MSR_MODE_TRACK3_AUTO = 0x44;
    public static final int MSR_MODE_TRACK12_AUTO = 0x45;
    public static final int MSR_MODE_TRACK23_AUTO = 0x46;
    public static final int MSR_MODE_TRACK123_AUTO = 0x47;
    public static final int MSR_MODE_NOT_USED = 0x48;

    /* NV 이미지 키 코드 메시지에 사용되는 Data key */
    public static final String NV_IMAGE_KEY_CODES = "nv_image_key_codes";
    /* Direct I/O 메시지에 사용되는 Data key */
    public static final String EXECUTE_DIRECT_IO = "EXECUTE_DIRECT_IO";

    /* 텍스트 및 비트맵 정렬 */
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    /* 텍스트 출력시 사용되는 속성 */
    public static final int TEXT_ATTRIBUTE_FONT_A = 0;
    public static final int TEXT_ATTRIBUTE_FONT_B = 1;
    public static final int TEXT_ATTRIBUTE_FONT_C = 2;
    public static final int TEXT_ATTRIBUTE_UNDERLINE1 = 4;
    public static final int TEXT_ATTRIBUTE_UNDERLINE2 = 8;
    public static final int TEXT_ATTRIBUTE_EMPHASIZED = 16;
    public static final int TEXT_ATTRIBUTE_REVERSE = 32;

    /* 텍스트 출력시 사용되는 문자 크기 */
    public static final int TEXT_SIZE_HORIZONTAL1 = 0x0;
    public static final int TEXT_SIZE_HORIZONTAL2 = 0x10;
    public static final int TEXT_SIZE_HORIZONTAL3 = 0x20;
    public static final int TEXT_SIZE_HORIZONTAL4 = 0x30;
    public static final int TEXT_SIZE_HORIZONTAL5 = 0x40;
    public static final int TEXT_SIZE_HORIZONTAL6 = 0x50;
    public static final int TEXT_SIZE_HORIZONTAL7 = 0x60;
    public static final int TEXT_SIZE_HORIZONTAL8 = 0x70;

    public static final int TEXT_SIZE_VERTICAL1 = 0x00;
    public static final int TEXT_SIZE_VERTICAL2 = 0x01;
    public static final int TEXT_SIZE_VERTICAL3 = 0x02;
    public static final int TEXT_SIZE_VERTICAL4 = 0x03;
    public static final int TEXT_SIZE_VERTICAL5 = 0x04;
    public static final int TEXT_SIZE_VERTICAL6 = 0x05;
    public static final int TEXT_SIZE_VERTICAL7 = 0x06;
    public static final int TEXT_SIZE_VERTICAL8 = 0x07;

    /* Code Page */
    public static final byte CODE_PAGE_437_USA = (byte) 0x00;
    public static final byte CODE_PAGE_KATAKANA = (byte) 0x01;
    public static final byte CODE_PAGE_850_MULTILINGUAL = (byte) 0x02;
    public static final byte CODE_PAGE_860_PORTUGUESE = (byte) 0x03;
    public static final byte CODE_PAGE_863_CANADIAN_FRENCH = (byte) 0x04;
    public static final byte CODE_PAGE_865_NORDIC = (byte) 0x05;
    public static final byte CODE_PAGE_1252_LATIN1 = (byte) 0x10;
    public static final byte CODE_PAGE_866_CYRILLIC2 = (byte) 0x11;
    public static final byte CODE_PAGE_852_LATIN2 = (byte) 0x12;
    public static final byte CODE_PAGE_858_EURO = (byte) 0x13;
    public static final byte CODE_PAGE_862_HEBREW_DOS_CODE = (byte) 0x15;
    public static final byte CODE_PAGE_864_ARABIC = (byte) 0x16;
    public static final byte CODE_PAGE_THAI42 = (byte) 0x17;
    public static final byte CODE_PAGE_1253_GREEK = (byte) 0x18;
    public static final byte CODE_PAGE_1254_TURKISH = (byte) 0x19;
    public static final byte CODE_PAGE_1257_BALTIC = (byte) 0x1A;
    public static final byte CODE_PAGE_FARSI = (byte) 0x1B;
    public static final byte CODE_PAGE_1251_CYRILLIC = (byte) 0x1C;
    public static final byte CODE_PAGE_737_GREEK = (byte) 0x1D;
    public static final byte CODE_PAGE_775_BALTIC = (byte) 0x1E;
    public static final byte CODE_PAGE_THAI14 = (byte) 0x1F;
    public static final byte CODE_PAGE_1255_HEBREW_NEW_CODE = (byte) 0x21;
    public static final byte CODE_PAGE_THAI11 = (byte) 0x22;
    public static final byte CODE_PAGE_THAI18 = (byte) 0x23;
    public static final byte CODE_PAGE_855_CYRILLIC = (byte) 0x24;
    public static final byte CODE_PAGE_857_TURKISH = (byte) 0x25;
    public static final byte CODE_PAGE_928_GREEK = (byte) 0x26;
    public static final byte CODE_PAGE_THAI16 = (byte) 0x27;
    public static final byte CODE_PAGE_1256_ARABIC = (byte) 0x28;
    public static final byte CODE_PAGE_1258_VIETNAM = (byte) 0x29;
    public static final byte CODE_PAGE_KHMER_CAMBODIA = (byte) 0x2A;
    public static final byte CODE_PAGE_1250_CZECH = (byte) 0x2F;

    /* Double Byte Code Page */
    public static final byte DOUBLE_BYTE_FONT_KS5601 = (byte) 0x7C;
    public static final byte DOUBLE_BYTE_FONT_BIG5 = (byte) 0x7D;
    public static final byte DOUBLE_BYTE_FONT_GB2312 = (byte) 0x7E;
    public static final byte DOUBLE_BYTE_FONT_SHIFT_JIS = (byte) 0x7F;

    /* 1D 바코드 심볼 로지 */
    public static final int BAR_CODE_UPC_A = 0x41;
    public static final int BAR_CODE_UPC_E = 0x42;
    public static final int BAR_CODE_EAN13 = 0x43;
    public static final int BAR_CODE_EAN8 = 0x44;
    public static final int BAR_CODE_CODE39 = 0x45;
    public static final int BAR_CODE_ITF = 0x46;
    public static final int BAR_CODE_CODABAR = 0x47;
    public static final int BAR_CODE_CODE93 = 0x48;
    public static final int BAR_CODE_CODE128 = 0x49;

    /* 1D 바코드 HRI 문자 인쇄 위치 */
    public static final int HRI_CHARACTER_NOT_PRINTED = 0;
    public static final int HRI_CHARACTERS_ABOVE_BAR_CODE = 1;
    public static final int HRI_CHARACTERS_BELOW_BAR_CODE = 2;
    public static final int HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = 3;

    /* QR 코드 모델 */
    public static final int QR_CODE_MODEL1 = 0x31;
    public static final int QR_CODE_MODEL2 = 0x32;

    /* Maxicode 모드 */
    public static final int MAXI_CODE_MODE2 = 0x32;
    public static final int MAXI_CODE_MODE3 = 0x33;
    public static final int MAXI_CODE_MODE4 = 0x34;

    /* 프린터 ID */
    public static final int PRINTER_ID_MODEL_ID = 0x01;
    public static final int PRINTER_ID_TYPE_ID = 0x02;
    public static final int PRINTER_ID_FEATURE_ID = 0x03;
    public static final int PRINTER_ID_FIRMWARE_VERSION = 0x41;
    public static final int PRINTER_ID_MANUFACTURER = 0x42;
    public static final int PRINTER_ID_PRINTER_MODEL = 0x43;
    public static final int PRINTER_ID_CODE_PAGE = 0x45;

    /* 상태 레벨 */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_COVER_OPEN = 4;
    public static final int STATUS_PAPER_FED = 8;
    public static final int STATUS_PRINTING_STOPPED = 32;
    public static final int STATUS_ERROR_OCCURRED = 64;
    public static final int STATUS_PAPER_NEAR_END = 12;
    public static final int STATUS_PAPER_NOT_PRESENT = 96;
    public static final int STATUS_TPH_OVER_HEATING = 0x4;
    public static final int STATUS_SMPS_MODE = 0x40;
    public static final int STATUS_BATTERY_LOW_VOLTAGE = 0x20;
    public static final int STATUS_BATTERY_FULL = 0x30;
    public static final int STATUS_BATTERY_HIGH = 0x31;
    public static final int STATUS_BATTERY_MIDDLE = 0x32;
    public static final int STATUS_BATTERY_LOW = 0x33;

    /* 비트맵 폭 */
    public static final int BITMAP_WIDTH_FULL = -1;
    public static final int BITMAP_WIDTH_NONE = 0;

    /** 프린터 자동 상태 백  */
    public static final int AUTO_STATUS_OFF_LINE = 0x08;
    public static final int AUTO_STATUS_COVER_OPEN = 0x20;
    public static final int AUTO_STATUS_PAPER_FED = 0x40;
    public static final int AUTO_STATUS_UNRECOVERABLE_ERROR = 0x02;
    public static final int AUTO_STATUS_AUTO_RECOVERABLE_ERROR = 0x04;
    public static final int AUTO_STATUS_NO_PAPER = 0x0C;

    /* 회전 각도 */
    public static final int DIRECTION_0_DEGREE_ROTATION = 0;
    public static final int DIRECTION_90_DEGREE_ROTATION = 1;
    public static final int DIRECTION_180_DEGREE_ROTATION = 2;
    public static final int DIRECTION_270_DEGREE_ROTATION = 3;

    /* 드로어 킥 케이블 커넥터 핀 */
    public static final int DRAWER_CONNECTOR_PIN2 = 0;
    public static final int DRAWER_CONNECTOR_PIN5 = 1;

    /* 프로세스 코드 */
    public static final int PROCESS_NONE = 0;
    public static final int PROCESS_RESPONSE = 1;
    public static final int PROCESS_GET_STATUS = 2;
    public static final int PROCESS_GET_STATUS1 = 3;
    public static final int PROCESS_GET_STATUS2 = 4;
    public static final int PROCESS_GET_PRINTER_ID = 5;
    public static final int PROCESS_AUTO_STATUS_BACK = 6;
    public static final int PROCESS_GET_TPH_THEMISTOR_STATUS = 7;
    public static final int PROCESS_GET_POWER_MODE= 8;
    public static final int PROCESS_EXECUTE_DIRECT_IO = 9;
    public static final int PROCESS_SET_SINGLE_BYTE_FONT = 10;
    public static final int PROCESS_SET_DOUBLE_BYTE_FONT = 11;
    public static final int PROCESS_GET_SINGLE_BYTE_FONT = 12;
    public static final int PROCESS_GET_DOUBLE_BYTE_FONT = 13;
    public static final int PROCESS_GET_PRINT_SPEED = 14;
    public static final int PROCESS_SET_PRINT_SPEED = 15;
    public static final int PROCESS_GET_PRINT_DENSITY = 16;
    public static final int PROCESS_SET_PRINT_DENSITY = 17;
    public static final int PROCESS_GET_NV_IMAGE_KEY_CODES = 18;
    public static final int PROCESS_DEFINE_NV_IMAGE = 19;
    public static final int PROCESS_REMOVE_NV_IMAGE = 20;
    public static final int PROCESS_UPDATE_FIRMWARE = 21;
    public static final int PROCESS_CONNECTED = 22;
    public static final int PROCESS_MSR_TRACK = 23;
    public static final int PROCESS_GET_POWER_SAVING_MODE = 24;
    public static final int PROCESS_GET_BATTERY_VOLTAGE_STATUS= 25;
    public static final int PROCESS_GET_BS_CODE_PAGE = 26;
    public static final int PROCESS_SET_BS_CODE_PAGE_START = 27;
    public static final int PROCESS_SET_BS_CODE_PAGE = 28;
    public static final int PROCESS_GET_BATTERY_STATUS = 29;
    public static final int PROCESS_GET_MSR_MODE = 30;
    public static final int PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE = 31;

    /** 프린터 속도 설정 */
    public static final int PRINT_SPEED_LOW = 0;
    public static final int PRINT_SPEED_MEDIUM = 1;
    public static final int PRINT_SPEED_HIGH = 2;

    /** 프린터 인쇄 농도 설정 */
    public static final int PRINT_DENSITY_LIGHT  = 0;
    public static final int PRINT_DENSITY_DEFAULT = 1;
    public static final int PRINT_DENSITY_DARK = 2;

    /** 프린팅 컬러 설정 */
    public static final int COLOR_BLACK = 0;
    public static final int COLOR_RED = 1;

	/**
	 * BixolonPrinter 클래스의 인스턴스를 생성한다.
     *
	 * @param context The UI Activity Context
	 * @param handler A Handler to send messages back to the UI Activity
     * @param looper 콜백에 사용할 Looper
	 */
    public BixolonPrinter(Context context, Handler handler, Looper looper) {
        // The handler is kept here as well because bitmap conversion results are posted to it
        // directly, not through ServiceManager.
        mApplicationHandler = handler;
        // hashCode() identifies this instance. The same value is set as obj on the bitmap messages
        // sent from this class.
        mServiceManager = new ServiceManager(hashCode(), context, handler, looper);
    }

    /**
     * 연결 가능한 블루투스 프린터를 검색한다.
     */
    public void findBluetoothPrinters() {
        mServiceManager.findBluetoothPrinters();
    }

    /**
     * 지정한 MAC 어드레스의 블루투스 프린터에 연결을 시도한다.
     * @param address 프린터의 블루투스 MAC 주소
     */
    public void connect(String address) {
        mServiceManager.connect(address);
    }

    /**
     * 네트워크 프린터에 연결을 시도한다.
     *
     * @param host 접속 대상 IP 주소
     * @param port 접속 포트 번호
     * @param timeout 타임아웃 시간
     */
    public void connect(String host, int port, int timeout) {
        mServiceManager.connect(host, port, timeout);
    }

    /**
     * 프린터에 연결을 시도한다.
     *
     * @see BixolonPrinter#connect(String)
     */
    public void connect() {
        mServiceManager.connect();
    }

    /**
     * 안드로이드 USB 호스트에 연결된 USB 프린터를 검색한다.
     */
    public void findUsbPrinters() {
        mServiceManager.findUsbPrinters();
    }

    /**
     * 지정된 USB 프린터에 연결을 시도한다.
     *
     * @param device 연결할 USB 프린터
     */
    public void connect(UsbDevice device) {
        mServiceManager.connect(device);
    }

    /**
     * 안드로이드 USB 호스트에 연결된 USB 프린터를 시리얼 번호로 검색한다.
     */
    public void findUsbPrintersBySerial() {
        mServiceManager.findUsbPrintersBySerial();
    }

    /**
     * 지정된 시리얼의 USB 프린터에 연결을 시도한다.
     *
     * @param serial 프린터 시리얼
     */
    public void connectUsb(String serial) {
        mServiceManager.connectUsb(serial);
    }

    /**
     * 네트워크 프린터를 검색한다.
     * @param timeout 검색 제한 시간
     */
    public void findNetworkPrinters(int timeout) {
        mServiceManager.findNetworkPrinters(timeout);
    }

    /**
     * 자동 상태 백을 끄고 프린터와 연결을 종료한다.
     *
     * @see BixolonPrinter#shutDown
     */
    public void disconnect() {
        // ASB is switched off while the link is still open; after mServiceManager.disconnect() the
        // command would have no connection to go out on.
        automateStatusBack(false);
        mServiceManager.disconnect();
    }

    /**
     * 연결을 종료하고 BixolonPrinter 인스턴스를 완전히 종료한다.
     * 이후 인스턴스를 재사용할 수 없다.
     */
    public void shutDown() {
        // disconnect runs first so the ASB-off command is sent before the service is shut down.
        disconnect();
        mServiceManager.shutDown();
        // From here on every method of this instance throws NullPointerException, including a
        // second shutDown.
        mServiceManager = null;
    }

    /**
     * 프린터 상태를 요청한다.
     */
    public void getStatus() {
        mServiceManager.executeCommand(PROCESS_GET_STATUS1, 0);
    }

    /**
     * 연결된 USB 장치의 시리얼 번호를 반환한다.
     *
     * @return USB 장치의 시리얼 번호
     */
    public String getUsbSerial() {
        return  mServiceManager.getUsbSerial();
    }

    /**
     * 연결된 프린터의 MAC 주소를 반환한다.
     * @return 프린터의 MAC 주소
     */
    public String getMacAddress() {
        return mServiceManager.getMacAddress();
    }

    /**
     * 프린터에 배터리 상태를 요청한다.
     */
    public void getBatteryStatus() {
        mServiceManager.executeCommand(PROCESS_GET_BATTERY_STATUS, 0);
    }

    /**
     * 프린터에 TPH 서미스터 상태를 요청한다.
     *
     * @see BixolonPrinter#STATUS_TPH_OVER_HEATING
     */
    public void getTphThermistorStatus() {
        mServiceManager.executeCommand(PROCESS_GET_TPH_THEMISTOR_STATUS, 0);
    }

    /**
     * 프린터 전원 모드를 요청한다.
     */
    public void getPowerMode() {
        mServiceManager.executeCommand(PROCESS_GET_POWER_MODE, 0);
    }

    /**
     * 프린터 배터리 전압 상태를 요청한다.
     */
    public void getBatteryVoltageStatus() {
        mServiceManager.executeCommand(PROCESS_GET_BATTERY_VOLTAGE_STATUS, 0);
    }

    /**
     * 프린터 수신 버퍼의 데이터 크기를 요청한다.
     */
    public void getReceiveBufferDataSize() {
        mServiceManager.executeCommand(PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE, 0);
    }

    /**
     * 프린터를 초기화한다.
     */
    public void initialize() {
        mServiceManager.executeCommand(Command.INITIALIZATION, false);
    }

    /**
     * 프린터에 명령을 그대로 전송한다. 명령이 비어 있으면 아무것도 하지 않는다.
     *
     * @param command 명령 바이트 배열
     * @param hasResponse 명령 전송후 응답 여부
     */
    public void executeDirectIo(byte[] command, boolean hasResponse) {
        // A null or empty command sends nothing.
        if (command == null || command.length == 0)
            return;

        // With hasResponse set, the bytes are sent under PROCESS_EXECUTE_DIRECT_IO so the
        // printer's reply is handled. Otherwise they are written as a plain command with no
        // response requested.
        if (hasResponse)
            mServiceManager.executeCommand(PROCESS_EXECUTE_DIRECT_IO, command);
        else
            mServiceManager.executeCommand(command, false);
    }

    /**
     * 텍스트 문자열을 현재 코드 페이지로 변환하여 프린터에 출력한다.
     * 페이지 모드가 아니면 보안 코드를 앞에 붙여 전송한다.
     *
     * @param text 입력 문자열
     * @param alignment 정렬 (가운데, 왼쪽, 오른쪽)
     * @param attribute 문자열 속성
     * @param size 문자 확대 배수 종, 횡
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     * @see BixolonPrinter#TEXT_ATTRIBUTE_FONT_A
     * @see BixolonPrinter#TEXT_SIZE_HORIZONTAL1
     * @see BixolonPrinter#setSingleByteFont
     * @see BixolonPrinter#setDoubleByteFont
     */
    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        if (text == null)
            return;

        // Text is encoded with the code page ServiceManager holds at call time. An empty string
        // still sends the full formatting prefix.
        byte[] printableText = CodePageManager.getBytes(text, mServiceManager.getCodePage());
        byte[] securityCode = null;

        // Capacity counts the left alignment, Font A, underline-off, emphasized-off and
        // reverse-off commands. It assumes every alternative actually written below is the same
        // length; a longer alternative would make put throw BufferOverflowException.
        // buffer.array() returns the whole backing array, so every byte counted here is sent,
        // whether it was written or not.
        int capacity = Command.ALIGNMENT_LEFT.length
                    + Command.DEVICE_FONT_A.length
                    + Command.UNDERLINE_OFF.length
                    + Command.EMPHASIZED_OFF.length
                    + Command.REVERSE_OFF.length
                    + Command.CHARACTER_SIZE.length + 1
                    + printableText.length + 1;

        // The security code is prepended only outside page mode. mIsPageMode is this object's own
        // record, changed only by setPageMode, setStandardMode and formFeed. It is never read back
        // from the printer, so a mode change sent through executeDirectIo leaves it unchanged.
        if (!mIsPageMode) {
            securityCode = SecurityManager.getSecurityCode();
            capacity += securityCode.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        if (!mIsPageMode)
            buffer.put(securityCode);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        // Font A is 0 and cannot be detected by a mask, so it is the fallback. When bits 1 and 2
        // are both set (attribute 3), Font B wins.
        if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) {
            buffer.put(Command.DEVICE_FONT_B);
        } else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C){
            buffer.put(Command.DEVICE_FONT_C);
        } else {
            buffer.put(Command.DEVICE_FONT_A);
        }

        // When both underline flags are given (4 | 8), the 1-dot underline wins.
        if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
            buffer.put(Command.UNDERLINE_1DOT_THICK);
        } else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2){
            buffer.put(Command.UNDERLINE_2DOT_THICK);
        } else {
            buffer.put(Command.UNDERLINE_OFF);
        }

        if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED){
            buffer.put(Command.EMPHASIZED_ON);
        } else {
            buffer.put(Command.EMPHASIZED_OFF);
        }

        if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE) {
            buffer.put(Command.REVERSE_ON);
        } else {
            buffer.put(Command.REVERSE_OFF);
        }

        // The size byte is sent as it is: one TEXT_SIZE_HORIZONTAL value ORed with one
        // TEXT_SIZE_VERTICAL value. For example, HORIZONTAL2 | VERTICAL3 = 0x10 | 0x02 = 0x12.
        // Only the low 8 bits survive the cast.
        buffer.put(Command.CHARACTER_SIZE);
        buffer.put((byte)size);
        buffer.put(printableText);

        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 도트 매트릭스 프린터 모델에서 텍스트를 인쇄한다.
     *
     * @param text 입력 문자열
     * @param alignment 정렬 (가운데, 왼쪽, 오른쪽)
     * @param attribute 문자열 속성
     * @param size 문자 확대 배수 종, 횡
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     * @see BixolonPrinter#TEXT_ATTRIBUTE_FONT_A
     * @see BixolonPrinter#TEXT_SIZE_HORIZONTAL1
     * @see BixolonPrinter#setSingleByteFont
     * @see BixolonPrinter#setDoubleByteFont
     */
    public void printDotMatrixText(String text, int alignment, int attribute, int size, boolean getResponse) {
        if (text == null)
            return;

        byte[] printableText = CodePageManager.getBytes(text, mServiceManager.getCodePage());

        // Capacity assumes the alignment and underline alternatives match the lengths counted
        // here. The print mode byte is the +1. No security code is added in either mode.
        int capacity = Command.ALIGNMENT_LEFT.length
                    + Command.PRINT_MODE.length + 1
                    + Command.UNDERLINE_OFF.length
                    + Command.EMPHASIZED_OFF.length
                    + printableText.length;

        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        // The print mode byte is built from single bits: bit 0 is Font B, bit 3 is emphasized, bit
        // 4 is double height and bit 5 is double width. Font C, reverse and larger magnifications
        // have no bit here.
        byte printMode = 0;
        if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B)
            printMode |= 1;

        if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED)
            printMode |= 1 << 3;

        // Only the 0x10 bit of size is tested. TEXT_SIZE_HORIZONTAL2, 4, 6 and 8 (0x10, 0x30,
        // 0x50, 0x70) turn on double width; 3, 5 and 7 (0x20, 0x40, 0x60) do not.
        if ((size & TEXT_SIZE_HORIZONTAL2) == TEXT_SIZE_HORIZONTAL2)
            printMode |= 1 << 5;

        // Only the 0x01 bit is tested. TEXT_SIZE_VERTICAL2, 4, 6 and 8 (1, 3, 5, 7) turn on double
        // height; the others do not.
        if ((size & TEXT_SIZE_VERTICAL2) == TEXT_SIZE_VERTICAL2)
            printMode |= 1 << 4;

        buffer.put(Command.PRINT_MODE);
        buffer.put(printMode);

        if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {
            buffer.put(Command.UNDERLINE_1DOT_THICK);
        } else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2){
            buffer.put(Command.UNDERLINE_2DOT_THICK);
        } else {
            buffer.put(Command.UNDERLINE_OFF);
        }

        buffer.put(printableText);

        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 지원하는 심볼 로지이면 입력한 문자열을 1D 바코드로 출력한다.
     * @param data 바코드로 출력할 문자열
     * @param barCodeSystem 바코드 심볼 로지
     * @param alignment 정렬
     * @param width 1D 바코드 너비
     * @param height 1D 바코드 높이
     * @param characterPosition HRI 문자 위치
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#BAR_CODE_CODABAR
     * @see BixolonPrinter#ALIGNMENT_CENTER
     */
    public void print1dBarcode(String data, int barCodeSystem, int alignment,
            int width, int height, int characterPosition, boolean getResponse) {
        // Null or empty data, or a barCodeSystem outside the listed symbologies, sends nothing and
        // posts nothing to the handler.
        if (data == null || data.length() == 0)
            return;

        switch (barCodeSystem) {
            case BAR_CODE_UPC_A:
            case BAR_CODE_UPC_E:
            case BAR_CODE_EAN13:
            case BAR_CODE_EAN8:
            case BAR_CODE_CODE39:
            case BAR_CODE_ITF:
            case BAR_CODE_CODABAR:
            case BAR_CODE_CODE93:
            case BAR_CODE_CODE128:
                byte[] securityCode = null;
                // data.getBytes() uses the platform default charset, not the printer code page
                // that printText uses.
                byte[] barCodeData = BarCodeManager.get1DBarCode(data.getBytes(),
                        barCodeSystem, alignment, width, height, characterPosition);

                int capacity = barCodeData.length;

                if (!mIsPageMode) {
                    securityCode = SecurityManager.getSecurityCode();
                    capacity += securityCode.length;
                }

                ByteBuffer buffer = ByteBuffer.allocate(capacity);

                if (!mIsPageMode)
                    buffer.put(securityCode);

                buffer.put(barCodeData);

                mServiceManager.executeCommand(buffer.array(), getResponse);
                break;
            default:
                break;
        }
    }

    /**
     * PDF417 심볼의 바코드 인쇄
     * @param data 바코드로 출력할 문자열
     * @param alignment 정렬
     * @param width 2D 바코드 너비
     * @param height 2D 바코드 높이
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     */
    public void printPdf417(String data, int alignment, int width, int height, boolean getResponse) {
        // data must not be null, because getBytes is called without a check and null throws
        // NullPointerException. The 2D barcode methods add only an alignment prefix and never a
        // security code, in either mode.
        byte[] barCodeData = BarCodeManager.getPdf417(data.getBytes(), width, height);
        int capacity = Command.ALIGNMENT_LEFT.length + barCodeData.length;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        buffer.put(barCodeData);
        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * QR 코드 심볼의 바코드 인쇄
     * @param data QR 코드로 출력할 문자열
     * @param alignment 정렬
     * @param model QR 코드 모델
     * @param size QR 코드 크기
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#QR_CODE_MODEL1
     * @see BixolonPrinter#ALIGNMENT_CENTER
     */
    public void printQrCode(String data, int alignment, int model, int size, boolean getResponse) {
        // data must not be null. model should be one of the QR_CODE_MODEL values.
        byte[] barCodeData = BarCodeManager.getQrCode(data.getBytes(), model, size);
        int capacity = Command.ALIGNMENT_LEFT.length + barCodeData.length;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        buffer.put(barCodeData);
        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * MaxiCode 심볼의 바코드 인쇄
     * @param data 바코드로 출력할 문자열
     * @param alignment 정렬
     * @param mode MaxiCode 모드
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#MAXI_CODE_MODE2
     * @see BixolonPrinter#ALIGNMENT_CENTER
     */
    public void printMaxiCode(String data, int alignment, int mode, boolean getResponse) {
        // data must not be null. mode should be one of the MAXI_CODE_MODE values.
        byte[] barCodeData = BarCodeManager.getMaxiCode(data.getBytes(), mode);
        int capacity = Command.ALIGNMENT_LEFT.length + barCodeData.length;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        buffer.put(barCodeData);
        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 2D 바코드 타입 중 하나인 datamatrix 형식의 바코드를 인쇄한다.
     * @param data 바코드로 출력할 문자열
     * @param alignment 정렬
     * @param size 바코드 크기
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     */
    public void printDataMatrix(String data, int alignment, int size, boolean getResponse) {
        // data must not be null. Only the alignment command is prefixed.
        byte[] barCodeData = BarCodeManager.getDataMatrix(data.getBytes(), size);
        int capacity = Command.ALIGNMENT_LEFT.length + barCodeData.length;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        buffer.put(barCodeData);
        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 개행문자를 인쇄한다.
     * @param lines 새 줄 수
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     */
    public void lineFeed(int lines, boolean getResponse) {
        // Capacity is one byte per line feed, which holds only while Command.LINE_FEED is a single
        // byte. lines = 0 sends an empty array, and a negative value makes ByteBuffer.allocate
        // throw IllegalArgumentException.
        ByteBuffer buffer = ByteBuffer.allocate(lines);

        for (int i = 0; i < lines; i++)
            buffer.put(Command.LINE_FEED);

        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 용지 커팅.
     * @param feeds (0~255) 커팅 전 용지 이송 단위. 범위를 벗어나면 0
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     */
    public void cutPaper(int feeds, boolean getResponse) {
        int capacity = Command.PARTIAL_CUT.length + 1;

        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(Command.PARTIAL_CUT);

        // Out-of-range feed counts become 0 rather than being wrapped by the byte cast. Without
        // this check, 300 would be sent as 44.
        if (feeds < 0 || feeds > 255)
            feeds = 0;

        buffer.put((byte)feeds);

        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 용지 이송 없이 절단
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     */
    public void cutPaper(boolean getResponse) {
        mServiceManager.executeCommand(Command.PARTIAL_CUT_NO_FEED, getResponse);
    }

    /**
     * 비트맵 파일을 읽어 인쇄한다.
     *
     * @param pathName 비트맵 이미지 절대 경로
     * @param alignment 정렬
     * @param width 비트맵 이미지 너비.
     *              BixolonPrinter.BITMAP_WIDTH_FULL 설정 시 최대 폭.
     *              BixolonPrinter.BITMAP_WIDTH_NONE 또는 설정 숫자가 음수일 시 원본의 비트맵 폭.
     * @param level 픽셀 값과 대비한 임계 값
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     * @see BixolonPrinter#printBitmap(Bitmap, int, int, int, boolean)
     */
    public void printBitmap(String pathName, int alignment, int width, int level, boolean getResponse) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The file is decoded at full size in RGB_565, two bytes per pixel with no alpha.
        // decodeFile returns null for a missing or undecodable file, and the overload then returns
        // without printing or posting a message.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        printBitmap(bitmap, alignment, width, level, getResponse);
    }

    /**
     * Bitmap 이미지 전송 및 인쇄
     *
     * 입력된 폭으로 비트맵을 변환하고, 변환이 끝나면 MESSAGE_COMPLETE_PROCESS_BITMAP 메시지를
     * 애플리케이션 핸들러로 보낸 뒤 인쇄 명령을 전송한다.
     *
     * @param bitmap 입력 비트맵
     * @param alignment 정렬
     * @param width 비트맵 이미지 너비.
     *              BixolonPrinter.BITMAP_WIDTH_FULL 설정 시 최대 폭.
     *              BixolonPrinter.BITMAP_WIDTH_NONE 또는 설정 숫자가 음수일 시 원본의 비트맵 폭.
     * @param level 픽셀 값과 대비한 임계 값
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     * @see BixolonPrinter#getMonoPixels(Bitmap, int, int)
     */
    public void printBitmap(Bitmap bitmap, int alignment, int width, int level, boolean getResponse) {
        if (bitmap == null)
            return;

        int MAX_WIDTH = mServiceManager.getMaxWidth();

        // The BITMAP_WIDTH_FULL test must come before the negative test. BITMAP_WIDTH_FULL is -1,
        // so if it were checked second it would fall into the width < 0 branch and print at the
        // bitmap's own width instead of the printer's maximum. After this block and the clamp
        // below, width is never above MAX_WIDTH.
        if (width == BITMAP_WIDTH_FULL)
            width = MAX_WIDTH;
        else if (width == BITMAP_WIDTH_NONE || width < 0)
            width = bitmap.getWidth();

        if (width > MAX_WIDTH)
            width = MAX_WIDTH;

        byte[] printerData = null;

        try {
            // If conversion fails, the error is logged and the job is dropped. Nothing reaches the
            // printer or the handler.
            printerData = BitmapManager.bitmap2printerData(bitmap, width, level, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return;
        }

        // This message is posted before the print command is queued. obj is this instance's
        // hashCode, the same value given to ServiceManager. arg1 and arg2 stay 0 and there is no
        // data bundle, which tells it apart from the getMonoPixels result carrying the same what.
        mApplicationHandler.obtainMessage(MESSAGE_COMPLETE_PROCESS_BITMAP, hashCode()).sendToTarget();

        int height = BitmapManager.getBitmapHeight(bitmap, width);

        // The +4 is the xL xH yL yH header written after RASTER_BIT_IMAGE_NORMAL.
        int capacity = Command.ALIGNMENT_LEFT.length
                + Command.RASTER_BIT_IMAGE_NORMAL.length + 4 + printerData.length;

        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        buffer.put(Command.RASTER_BIT_IMAGE_NORMAL);

        // The header is little-endian: width is in bytes per row as returned by bytesOfWidth, and
        // height is in dots. For example, height 300 is sent as 0x2C, 0x01 (44 + 1 × 256). Values
        // above 65535 lose their high bits.
        int widthBytes = BitmapManager.bytesOfWidth(width);
        buffer.put((byte)(widthBytes % 256));
        buffer.put((byte)(widthBytes / 256));
        buffer.put((byte)(height % 256));
        buffer.put((byte)(height / 256));
        buffer.put(printerData);

        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 비트맵 파일을 읽어 주어진 폭으로 변환하고 단색 픽셀 데이터로 만든다.
     *
     * @param pathName 입력 파일 경로
     * @param width 변환 너비
     * @param level 픽셀 값과 대비한 임계 값
     *
     * @see BixolonPrinter#getMonoPixels(Bitmap, int, int)
     */
    public void getMonoPixels(String pathName, int width, int level) {
        if (pathName == null)
            return;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        getMonoPixels(bitmap, width, level);
    }

    /**
     * 비트맵을 주어진 폭으로 변환하고 단색 픽셀 데이터로 만든다.
     * 결과는 MESSAGE_COMPLETE_PROCESS_BITMAP 메시지로 애플리케이션 핸들러에 전달되며,
     * arg1은 폭, arg2는 높이, 픽셀 데이터는 KEY_STRING_MONO_PIXELS 키에 담긴다.
     * 전달 받은 값을 printBitmap(byte[], int, int, int, boolean)로 넘겨 인쇄할 수 있다.
     *
     * @param bitmap 입력 비트맵 이미지
     * @param width 변환 너비
     * @param level 픽셀 값과 대비한 임계 값
     *
     * @see BixolonPrinter#printBitmap(byte[], int, int, int, boolean)
     * @see BixolonPrinter#MESSAGE_COMPLETE_PROCESS_BITMAP
     */
    public void getMonoPixels(Bitmap bitmap, int width, int level) {
        if (bitmap == null)
            return;

        int MAX_WIDTH = mServiceManager.getMaxWidth();

        // This uses the same order rule as printBitmap: -1 has to be matched as BITMAP_WIDTH_FULL
        // before the width < 0 test catches it.
        if (width == BITMAP_WIDTH_FULL)
            width = MAX_WIDTH;
        else if (width == BITMAP_WIDTH_NONE || width < 0)
            width = bitmap.getWidth();

        if (width > MAX_WIDTH)
            width = MAX_WIDTH;

        byte[] value = null;

        try {
            // Unlike printBitmap, a conversion failure does not return here. The message is still
            // sent, with a null array under KEY_STRING_MONO_PIXELS, so the handler must check it
            // before passing it to printBitmap(byte[], ...).
            value = BitmapManager.bitmap2printerData(bitmap, width, level, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        int height = BitmapManager.getBitmapHeight(bitmap, width);
        // arg1 is the resolved width in dots, not in bytes, and arg2 is the height in dots. Pass
        // them unchanged to printBitmap(byte[], ...), which converts the width with bytesOfWidth
        // itself.
        Message msg = mApplicationHandler.obtainMessage(MESSAGE_COMPLETE_PROCESS_BITMAP, width, height, hashCode());
        Bundle data = new Bundle();
        data.putByteArray(KEY_STRING_MONO_PIXELS, value);
        msg.setData(data);

        mApplicationHandler.sendMessage(msg);
    }

    /**
     * getMonoPixels(String, int, int) 또는 getMonoPixels(Bitmap, int, int) 메소드로
     * 변환한 데이터를 인쇄 명령으로 전송한다.
     *
     * @param pixels 전송할 비트맵 이미지. 프린팅 데이터로 변환되었어야 한다.
     * @param alignment 가로 정렬
     * @param width 폭
     * @param height 높이
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     * @see BixolonPrinter#getMonoPixels(Bitmap, int, int)
     * @see BixolonPrinter#getMonoPixels(String, int, int)
     */
    public void printBitmap(byte[] pixels, int alignment, int width, int height, boolean getResponse) {
        // pixels must be exactly the data getMonoPixels produced for this width and height.
        // Nothing here checks the array length against them, and the header is built from width
        // and height alone.
        if (pixels == null)
            return;

        int capacity = Command.ALIGNMENT_LEFT.length
                + Command.RASTER_BIT_IMAGE_NORMAL.length + 4
                + pixels.length;

        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }

        buffer.put(Command.RASTER_BIT_IMAGE_NORMAL);

        // This uses the same little-endian xL xH yL yH header as printBitmap(Bitmap, ...). For
        // example, width 576 dots becomes bytesOfWidth(576) split into a low and a high byte.
        int widthBytes = BitmapManager.bytesOfWidth(width);
        buffer.put((byte)(widthBytes % 256));
        buffer.put((byte)(widthBytes / 256));
        buffer.put((byte)(height % 256));
        buffer.put((byte)(height / 256));
        buffer.put(pixels);

        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 도트 매트릭스 프린터 모델에서 비트맵 파일을 읽어 인쇄한다.
     *
     * @param pathName 비트맵 이미지 절대 경로
     * @param alignment 정렬
     * @param width 비트맵 이미지 너비.
     *              BixolonPrinter.BITMAP_WIDTH_FULL 설정 시 최대 폭.
     *              BixolonPrinter.BITMAP_WIDTH_NONE 또는 설정 숫자가 음수일 시 원본의 비트맵 폭.
     * @param level 픽셀 값과 대비한 임계 값
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     * @see BixolonPrinter#printDotMatrixBitmap(Bitmap, int, int, int, boolean)
     */
    public void printDotMatrixBitmap(String pathName, int alignment, int width, int level, boolean getResponse) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        printDotMatrixBitmap(bitmap, alignment, width, level, getResponse);
    }

    /**
     * 도트 매트릭스 프린터 모델에서 비트맵을 인쇄한다.
     *
     * 입력된 폭으로 비트맵을 변환하여 전송한다.
     *
     * @param bitmap 입력 비트맵
     * @param alignment 정렬
     * @param width 비트맵 이미지 너비.
     *              BixolonPrinter.BITMAP_WIDTH_FULL 설정 시 최대 폭.
     *              BixolonPrinter.BITMAP_WIDTH_NONE 또는 설정 숫자가 음수일 시 원본의 비트맵 폭.
     * @param level 픽셀 값과 대비한 임계 값
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#ALIGNMENT_CENTER
     */
    public void printDotMatrixBitmap(Bitmap bitmap, int alignment, int width, int level, boolean getResponse) {
        if (bitmap == null)
            return;

        int MAX_WIDTH = mServiceManager.getMaxWidth();

        // This uses the same order rule as printBitmap: BITMAP_WIDTH_FULL (-1) is checked first,
        // and any other negative value or 0 means the bitmap's own width.
        if (width == BITMAP_WIDTH_FULL)
            width = MAX_WIDTH;
        else if (width == BITMAP_WIDTH_NONE || width < 0)
            width = bitmap.getWidth();

        if (width > MAX_WIDTH)
            width = MAX_WIDTH;

        byte[] data = null;

        try {
            // Dot-matrix conversion uses ServiceManager's bitmap mode instead of 0. Only the
            // alignment is prefixed, and no raster header is added, unlike printBitmap.
            data = BitmapManager.bitmap2printerData(bitmap, width, level, mServiceManager.getBitmapMode());
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return;
        }

        int capacity = Command.ALIGNMENT_LEFT.length + data.length;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);

        switch (alignment) {
            case ALIGNMENT_CENTER:
                buffer.put(Command.ALIGNMENT_CENTER);
                break;
            case ALIGNMENT_RIGHT:
                buffer.put(Command.ALIGNMENT_RIGHT);
                break;
            default:
                buffer.put(Command.ALIGNMENT_LEFT);
                break;
        }
        buffer.put(data);
        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * 드로어 킥 커넥터에 킥아웃 신호를 전송한다.
     * @param connectorPin 커넥터 핀 번호
     */
    public void kickOutDrawer(int connectorPin) {
        switch (connectorPin) {
            case DRAWER_CONNECTOR_PIN2:
                mServiceManager.executeCommand(Command.DRAWER_CONNECTOR_PIN2, false);
                break;
            case DRAWER_CONNECTOR_PIN5:
                mServiceManager.executeCommand(Command.DRAWER_CONNECTOR_PIN5, false);
                break;
            default:
                break;
        }
    }

    /**
     * NV 메모리에 지정한 비트맵 이미지 정의.
     *
     * @param pathName 비트맵 파일 이름
     * @param width 폭
     * @param level 픽셀 값과 대비한 임계 값
     * @param keyCode 키 코드 (00~99)
     *
     * @see BixolonPrinter#printNvImage(int, boolean) printNvImage()
     * @see BixolonPrinter#getDefinedNvImageKeyCodes() getDefinedNvImageKeyCodes()
     * @see BixolonPrinter#removeNvImage(int) removeNvImage()
     * @see BixolonPrinter#removeAllNvImage removeAllNvImage()
     */
    public void defineNvImage(String pathName, int width, int level, int keyCode) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        defineNvImage(bitmap, width, level, keyCode);
    }

    /**
     * NV 메모리에 지정한 비트맵 이미지 정의.
     *
     * @param bitmap 비트맵 이미지
     * @param width 폭
     * @param level 픽셀 값과 대비한 임계 값
     * @param keyCode 키 코드 (00~99)
     *
     * @see BixolonPrinter#printNvImage(int, boolean) printNvImage()
     * @see BixolonPrinter#getDefinedNvImageKeyCodes() getDefinedNvImageKeyCodes()
     * @see BixolonPrinter#removeNvImage(int) removeNvImage()
     * @see BixolonPrinter#removeAllNvImage removeAllNvImage()
     */
    public void defineNvImage(Bitmap bitmap, int width, int level, int keyCode) {
        if (bitmap == null)
            return;

        int MAX_WIDTH = mServiceManager.getMaxWidth();

        // This uses the same order rule as printBitmap, so -1 selects the maximum width and other
        // negatives select the bitmap width.
        if (width == BITMAP_WIDTH_FULL)
            width = MAX_WIDTH;
        else if (width == BITMAP_WIDTH_NONE || width < 0)
            width = bitmap.getWidth();

        if (width > MAX_WIDTH)
            width = MAX_WIDTH;

        byte[] data = null;

        try {
            data = BitmapManager.bitmap2printerData(bitmap, width, level, 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            return;
        }

        // The height is taken for the same resolved width the data was converted with, so the two
        // stay consistent.
        int height = BitmapManager.getBitmapHeight(bitmap, width);

        int capacity = Command.NV_IMAGE_DEFINITION.length + 2
                + Command.NV_IMAGE_DEFINITION_FUNCTION.length + 2 + 1
                + 4 + 1 + data.length;

        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(Command.NV_IMAGE_DEFINITION);
        // pL pH count m fn a kc1 kc2 b xL xH yL yH c (11 bytes) and the data.
        buffer.put((byte) ((data.length + 11) % 256));
        buffer.put((byte) ((data.length + 11) / 256));
        buffer.put(Command.NV_IMAGE_DEFINITION_FUNCTION);
        // The key code is sent as two ASCII digits: 7 becomes '0','7' and 42 becomes '4','2'.
        // Outside 0..99 the bytes are no longer digits.
        buffer.put((byte) ((keyCode / 10) + '0'));
        buffer.put((byte) ((keyCode % 10) + '0'));
        buffer.put((byte) 1);
        // The NV definition carries the width in dots, low byte first, not the byte width used by
        // the raster header.
        buffer.put((byte) (width % 256));
        buffer.put((byte) (width / 256));
        buffer.put((byte) (height % 256));
        buffer.put((byte) (height / 256));
        buffer.put((byte) '1');
        buffer.put(data);

        // This is sent under a process code rather than as a plain print command, and it takes no
        // getResponse flag.
        mServiceManager.executeCommand(PROCESS_DEFINE_NV_IMAGE, buffer.array());
    }

    /**
     * NV 메모리에 저장된 비트맵 이미지 인쇄.
     * @param keyCode 비트맵 이미지 키 코드 (00~99)
     * @param getResponse 프린팅 실행 후 프린터 상태를 응답 여부
     *
     * @see BixolonPrinter#defineNvImage(Bitmap, int, int, int) defineNvImage()
     * @see BixolonPrinter#getDefinedNvImageKeyCodes() getDefinedNvImageKeyCodes()
     * @see BixolonPrinter#removeNvImage(int) removeNvImage()
     * @see BixolonPrinter#removeAllNvImage removeAllNvImage()
     */
    public void printNvImage(int keyCode, boolean getResponse) {
        int capacity = Command.NV_IMAGE_PRINT.length + 2
                + Command.NV_IMAGE_PRINT_FOOTER.length;

        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(Command.NV_IMAGE_PRINT);
        // The same two-digit encoding as defineNvImage, so a key code defined there prints here.
        // For example, 5 becomes '0','5'.
        buffer.put((byte) ((keyCode / 10) + '0'));
        buffer.put((byte) ((keyCode % 10) + '0'));
        buffer.put(Command.NV_IMAGE_PRINT_FOOTER);
        mServiceManager.executeCommand(buffer.array(), getResponse);
    }

    /**
     * NV 메모리에 저장된 비트맵 이미지 제거.
     *
     * @param keyCode 비트맵 이미지 키 코드 (00~99)
     *
     * @see BixolonPrinter#defineNvImage(Bitmap, int, int, int) defineNvImage()
     * @see BixolonPrinter#printNvImage(int, boolean) printNvImage()
     * @see BixolonPrinter#getDefinedNvImageKeyCodes() getDefinedNvImageKeyCodes()
     * @see BixolonPrinter#removeAllNvImage removeAllNvImage()
     */
    public void removeNvImage(int keyCode) {
        int capacity = Command.NV_IMAGE_REMOVAL.length + 2;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(Command.NV_IMAGE_REMOVAL);
        // The same two-digit encoding as defineNvImage and printNvImage.
        buffer.put((byte)((keyCode / 10) + '0'));
        buffer.put((byte)((keyCode % 10) + '0'));
        mServiceManager.executeCommand(PROCESS_REMOVE_NV_IMAGE, buffer.array());
    }

    /**
     * NV 메모리에 등록된 모든 비트맵을 제거한다.
     *
     * @see BixolonPrinter#defineNvImage(Bitmap, int, int, int) defineNvImage()
     * @see BixolonPrinter#printNvImage(int, boolean) printNvImage()
     * @see BixolonPrinter#getDefinedNvImageKeyCodes() getDefinedNvImageKeyCodes()
     * @see BixolonPrinter#removeNvImage(int) removeNvImage()
     */
    public void removeAllNvImage() {
        // Removing every image goes through the same process code as removing a single key code.
        mServiceManager.executeCommand(PROCESS_REMOVE_NV_IMAGE, Command.NV_IMAGE_ALL_REMOVAL);
    }

    /**
     * NV 메모리에 등록된 비트맵의 키 코드를 요청한다.
     *
     * @see BixolonPrinter#NV_IMAGE_KEY_CODES
     */
    public void getDefinedNvImageKeyCodes() {
        mServiceManager.executeCommand(PROCESS_GET_NV_IMAGE_KEY_CODES, 0);
    }

    /**
     * 한바이트 문자셋에 대한 코드 페이지 설정.
     *
     * @param codePage 코드 페이지
     *
     * @see BixolonPrinter#setDoubleByteFont(int) setDoubleByteFont()
     */
    public void setSingleByteFont(int codePage) {
        // The code page set here is what ServiceManager.getCodePage() supplies when printText
        // encodes later text, so call it before the text that needs it.
        mServiceManager.executeCommand(PROCESS_SET_SINGLE_BYTE_FONT, codePage);
    }

    /**
     * 2바이트 문자셋 설정
     *
     * @param codePage 코드 페이지
     *
     * @see BixolonPrinter#setSingleByteFont(int) setSingleByteFont()
     */
    public void setDoubleByteFont(int codePage)   {
        mServiceManager.executeCommand(PROCESS_SET_DOUBLE_BYTE_FONT, codePage);
    }

    /**
     * BS 코드 페이지를 요청한다.
     *
     * @see BixolonPrinter#setBsCodePage(int) setBsCodePage()
     */
    public void getBsCodePage() {
        mServiceManager.executeCommand(PROCESS_GET_BS_CODE_PAGE, 0);
    }

    /**
     * BS 코드 페이지를 설정한다.
     *
     * @param codePage 코드 페이지
     *
     * @see BixolonPrinter#getBsCodePage() getBsCodePage()
     */
    public void setBsCodePage(int codePage) {
        mServiceManager.executeCommand(PROCESS_SET_BS_CODE_PAGE_START, codePage);
    }

    /**
     * 현재 프린터 인쇄 속도를 요청한다.
     *
     * @see BixolonPrinter#PRINT_SPEED_LOW
     * @see BixolonPrinter#PRINT_SPEED_MEDIUM
     * @see BixolonPrinter#PRINT_SPEED_HIGH
     *
     * @see BixolonPrinter#setPrintSpeed(int) setPrintSpeed()
     */
    public void getPrintSpeed() {
        mServiceManager.executeCommand(PROCESS_GET_PRINT_SPEED, 0);
    }

    /**
     * 프린터 인쇄 속도를 설정한다.
     *
     * @param speed 인쇄 속도
     * @see BixolonPrinter#PRINT_SPEED_LOW
     * @see BixolonPrinter#PRINT_SPEED_MEDIUM
     * @see BixolonPrinter#PRINT_SPEED_HIGH
     *
     * @see BixolonPrinter#getPrintSpeed() getPrintSpeed()
     */
    public void setPrintSpeed(int speed) {
        mServiceManager.executeCommand(PROCESS_SET_PRINT_SPEED, speed);
    }

    /**
     * 현재 프린터 인쇄 농도를 요청한다.
     *
     * @see BixolonPrinter#PRINT_DENSITY_LIGHT
     * @see BixolonPrinter#PRINT_DENSITY_DEFAULT
     * @see BixolonPrinter#PRINT_DENSITY_DARK
     *
     * @see BixolonPrinter#setPrintDensity(int) setPrintDensity()
     */
    public void getPrintDensity() {
        mServiceManager.executeCommand(PROCESS_GET_PRINT_DENSITY, 0);
    }

    /**
     * 인쇄 농도 설정
     *
     * @param density 인쇄 농도 설정값
     * @see BixolonPrinter#PRINT_DENSITY_LIGHT
     * @see BixolonPrinter#PRINT_DENSITY_DEFAULT
     * @see BixolonPrinter#PRINT_DENSITY_DARK
     *
     * @see BixolonPrinter#getPrintDensity() getPrintDensity()
     */
    public void setPrintDensity(int density) {
        mServiceManager.executeCommand(PROCESS_SET_PRINT_DENSITY, density);
    }

    /**
     * 프린터의 파워 세이빙 모드 설정을 요청한다.
     */
    public void getPowerSavingMode() {
        mServiceManager.executeCommand(PROCESS_GET_POWER_SAVING_MODE, 0);
    }

    /**
     * 프린터 파워 세이빙 모드를 설정한다.
     * enabled가 false이면 해제하고, true이면 시간 값(255 이하)을 설정한다.
     * 시간 값이 5 이하이면 20으로 설정한다.
     * @param enabled 활성화 여부
     * @param time 파워 세이빙 모드 활성화 시간
     * @see BixolonPrinter#getPowerSavingMode
     */
    public void setPowerSavingMode(boolean enabled, int time) {
        // The rules are as follows. If disabled, the disable command is sent. If enabled with a
        // time above 255, nothing is sent. A time of 5 or less, including 0 and negatives, becomes
        // 20. For example, 3 becomes 20, 6 stays 6, and 256 sends no command.
        if (enabled) {
            if (time <= 255) {
                if (time <= 5)
                    time = 20;
                int capacity = Command.ENABLE_POWER_SAVING_TIME.length + 1;
                ByteBuffer buffer = ByteBuffer.allocate(capacity);
                buffer.put(Command.ENABLE_POWER_SAVING_TIME);
                buffer.put((byte) time);
                mServiceManager.executeCommand(buffer.array(), false);
            }
        } else {
            mServiceManager.executeCommand(Command.DISABLE_POWER_SAVING_TIME, false);
        }
    }

    /**
     * 모델 ID, 타입 ID, 펌웨어 버전, 제조사, 프린터 모델 명, code page 등 프린터 정보를 요청한다.
     *
     * @param idType 요청할 정보 종류
     *
     * @see BixolonPrinter#PRINTER_ID_MODEL_ID
     * @see BixolonPrinter#PRINTER_ID_TYPE_ID
     * @see BixolonPrinter#PRINTER_ID_FEATURE_ID
     * @see BixolonPrinter#PRINTER_ID_FIRMWARE_VERSION
     * @see BixolonPrinter#PRINTER_ID_MANUFACTURER
     * @see BixolonPrinter#PRINTER_ID_PRINTER_MODEL
     * @see BixolonPrinter#PRINTER_ID_CODE_PAGE
     */
    public void getPrinterId(int idType) {
        mServiceManager.executeCommand(PROCESS_GET_PRINTER_ID, idType);
    }

    /**
     * 자동 상태 백(Automatic Status Back, ASB)을 활성화 또는 비활성화한다.
     *
     * @param isEnable true(활성화) 또는 false(비활성화)
     */
    public void automateStatusBack(boolean isEnable) {
        if (isEnable)
            mServiceManager.executeCommand(Command.ENABLE_ASB, false);
        else
            mServiceManager.executeCommand(Command.DISABLE_ASB, false);
    }

    /**
     * 프린터를 폼피드 처리한다.
     * 페이지 모드였다면 페이지 모드 상태를 해제한다.
     *
     * @param getResponse 폼피드 동작 후 프린터 상태를 받을지 여부
     */
    public void formFeed(boolean getResponse) {
        // Only the local flag is cleared; no standard-mode command is sent. Afterwards, printText
        // and print1dBarcode again prefix the security code.
        if (mIsPageMode)
            mIsPageMode = false;

        mServiceManager.executeCommand(Command.FORM_FEED, getResponse);
    }

    /**
     * 프린팅 컬러를 설정한다.
     *
     * @param color 프린팅 컬러 (색상)
     *
     * @see BixolonPrinter#COLOR_BLACK
     * @see BixolonPrinter#COLOR_RED
     */
    public void setPrintColor(int color) {
        switch (color) {
            case COLOR_BLACK:
                mServiceManager.executeCommand(Command.PRINT_COLOR_BLACK, false);
                break;
            case COLOR_RED:
                mServiceManager.executeCommand(Command.PRINT_COLOR_RED, false);
                break;
            default:
                break;
        }
    }

    /**
     * 페이지 모드를 설정한다.
     */
    public void setPageMode() {
        // The flag is set before the command is queued, so text built right after this call
        // already omits the security code.
        mIsPageMode = true;
        mServiceManager.executeCommand(Command.PAGE_MODE, false);
    }

    /**
     * 스탠다드 모드로 설정한다.
     */
    public void setStandardMode() {
        // The flag is cleared with the command, so text and 1D barcodes again carry the security
        // code.
        mIsPageMode = false;
        mServiceManager.executeCommand(Command.STANDARD_MODE, false);
    }

    /**
     * 페이지 모드에서 인쇄 영역을 설정한다.
     *
     * @param x 프린팅 영역의 수평 시작 위치
     * @param y 프린팅 영역의 수직 시작 위치
     * @param width 프린팅 영역의 폭
     * @param height 프린팅 영역의 높이
     */
    public void setPrintArea(int x, int y, int width, int height) {
        // Outside page mode, as recorded by this object's flag, the call is dropped silently.
        if (mIsPageMode) {
            int capacity = Command.PRINT_AREA.length + 8;
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            buffer.put(Command.PRINT_AREA);
            // Each value is two bytes, low byte first. For example, width 512 is sent as 0x00,
            // 0x02. The valid range is 0..65535.
            buffer.put((byte) (x % 256));
            buffer.put((byte) (x / 256));
            buffer.put((byte) (y % 256));
            buffer.put((byte) (y / 256));
            buffer.put((byte) (width % 256));
            buffer.put((byte) (width / 256));
            buffer.put((byte) (height % 256));
            buffer.put((byte) (height / 256));
            mServiceManager.executeCommand(buffer.array(), false);
        }
    }

    /**
     * 페이지 모드에서 인쇄 방향을 설정한다.
     *
     * @param direction 인쇄 방향
     *
     * @see BixolonPrinter#DIRECTION_0_DEGREE_ROTATION
     * @see BixolonPrinter#DIRECTION_90_DEGREE_ROTATION
     * @see BixolonPrinter#DIRECTION_180_DEGREE_ROTATION
     * @see BixolonPrinter#DIRECTION_270_DEGREE_ROTATION
     */
    public void setPrintDirection(int direction) {
        // This is ignored outside page mode. Any unknown direction, like 0°, selects left to
        // right.
        if (mIsPageMode) {
            switch (direction) {
                case DIRECTION_90_DEGREE_ROTATION:
                    mServiceManager.executeCommand(Command.PRINT_DIRECION_BOTTOM_TO_TOP, false);
                    break;
                case DIRECTION_180_DEGREE_ROTATION:
                    mServiceManager.executeCommand(Command.PRINT_DIRECION_RIGHT_TO_LEFT, false);
                    break;
                case DIRECTION_270_DEGREE_ROTATION:
                    mServiceManager.executeCommand(Command.PRINT_DIRECION_TOP_TO_BOTTOM, false);
                    break;
                default:
                    mServiceManager.executeCommand(Command.PRINT_DIRECION_LEFT_TO_RIGHT, false);
                    break;
            }
        }
    }

    /**
     * 절대 수평 인쇄 위치를 설정한다.
     *
     * @param position 설정할 위치
     */
    public void setAbsolutePrintPosition(int position) {
        // This is sent in every mode, unlike the vertical position. The value is two bytes, low
        // first; for example, 300 is sent as 0x2C, 0x01.
        int capacity = Command.ABSOLUTE_POSITION.length + 2;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(Command.ABSOLUTE_POSITION);
        buffer.put((byte) (position % 256));
        buffer.put((byte) (position / 256));
        mServiceManager.executeCommand(buffer.array(), false);
    }

    /**
     * 페이지 모드에서 절대 수직 인쇄 위치를 설정한다.
     *
     * @param position 설정할 위치
     */
    public void setAbsoluteVerticalPrintPosition(int position) {
        // This is ignored unless this object's page mode flag is set.
        if (mIsPageMode) {
            int capacity = Command.ABSOLUTE_VERTICAL_POSITION.length + 2;
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            buffer.put(Command.ABSOLUTE_VERTICAL_POSITION);
            buffer.put((byte) (position % 256));
            buffer.put((byte) (position / 256));
            mServiceManager.executeCommand(buffer.array(), false);
        }
    }

    /**
     * MSR(Magnetic Strip Reader) 리더 모드로 설정한다.
     */
    public void setMsrReaderMode() {
        mServiceManager.executeCommand(Command.MSR_SET_123TRACK_READER_MODE, false);
    }

    /**
     * MSR(Magnetic Strip Reader) 리더 모드를 해제한다.
     */
    public void cancelMsrReaderMode() {
        mServiceManager.executeCommand(Command.MSR_CANCEL_READER_MODE, false);
    }

    /**
     * 현재 MSR 모드를 요청한다.
     */
    public void getMsrMode() {
        mServiceManager.executeCommand(PROCESS_GET_MSR_MODE, 0);
    }

    /**
     * 프린터를 라벨 모드로 설정한다.
     */
    public void setLabelMode() {
        mServiceManager.executeCommand(Command.LABEL_MODE, false);
    }

    /**
     * 프린터를 영수증 모드로 설정한다.
     */
    public void setReceiptMode() {
        mServiceManager.executeCommand(Command.RECEIPT_MODE, false);
    }

    /**
     * 프린터 자동 보정을 실행한다.
     */
    public void executeAutomaticCalibration() {
        mServiceManager.executeCommand(Command.AUTOMATIC_CALIBRATION, false);
    }

    /**
     * 지정한 펌웨어 파일로 펌웨어 업데이트를 실행한다.
     *
     * @param binaryFilePath 펌웨어 바이너리 파일 경로
     */
    public void updateFirmware(String binaryFilePath) {
        // This passes the path text as bytes, not the file contents. A null path throws
        // NullPointerException.
        mServiceManager.executeCommand(PROCESS_UPDATE_FIRMWARE, binaryFilePath.getBytes());
    }

    /**
     * 프린터 자가진단을 실행한다.
     *
     * @param getResponse 실행 후 프린터 상태를 응답 여부
     */
    public void printSelfTest(boolean getResponse) {
        mServiceManager.executeCommand(Command.SELF_TEST, getResponse);
    }
}
