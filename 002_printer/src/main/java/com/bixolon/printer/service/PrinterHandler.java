package com.bixolon.printer.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.printer.BixolonPrinter;
import com.bixolon.printer.property.CodePageManager;
import com.bixolon.printer.property.MsrManager;
import com.bixolon.printer.property.PropertyManager;
import com.bixolon.printer.utility.Command;
import com.bixolon.printer.utility.Utility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This handler turns printer replies into messages for the application handler. Each outgoing
 * message carries the printer object hash code so that the receiver can tell printers apart.
 */
public final class PrinterHandler extends Handler {
	private static final String TAG = "PrinterHandler";
	private static final boolean D = false;
	private ServiceManager mServiceManager;
	private Context mContext;
	private Handler mApplicationHandler;
	private int mCurrentProcess; // 명령어 수행 상태 확인
	private int mStatus; // 상태
	private final byte[] NORMAL_STATUS = { (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x0F };  // 정상 상태		
	private byte[] mAutoStatusBack = new byte[4];      // 오토 스테이터스 백 값
	private MsrManager mMsrManager;		// MSR 관리 클래스
	private byte[] mMemorySwitch2;

	/** PrinterHandler 생성자
	 * 메시지 처리를 위한 핸들러 생성시 초기화를 담당한다. 	 
	 * @param serviceManager PrinterService에서 전달된 명령어 송수신을 위한 ServiceManager 클래스
	 * @param context 호출한 어플리케이션의 Context
	 * @param handler PrinterService에서 발생된 이벤트를 전달하기 위한 핸들러
	 */
	public PrinterHandler(ServiceManager serviceManager, Context context, Handler handler) {
		// This constructor uses the Handler() superclass constructor, which binds the handler to
		// the Looper of the calling thread.
		mServiceManager = serviceManager;
		mContext = context;
		mApplicationHandler = handler;
		mCurrentProcess = BixolonPrinter.PROCESS_NONE;
		mMsrManager = new MsrManager();
		
		// Seeding with NORMAL_STATUS means a first frame equal to the normal status is not
		// reported as a change.
		for(int i=0; i<mAutoStatusBack.length; i++) {
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
	}
	
	/** PrinterHandler 생성자
	 * 메시지 처리를 위한 핸들러 생성시 초기화를 담당한다. 	 
	 * @param serviceManager PrinterService에서 전달된 명령어 송수신을 위한 ServiceManager 클래스
	 * @param context 호출한 어플리케이션의 Context
	 * @param handler PrinterService에서 발생된 이벤트를 전달하기 위한 핸들러
	 * @param looper 핸들러가 사용할 루퍼
	 */
	public PrinterHandler(ServiceManager serviceManager, Context context, Handler handler, Looper looper) {
		super(looper);
		mServiceManager = serviceManager;
		mContext = context;
		mApplicationHandler = handler;
		mCurrentProcess = BixolonPrinter.PROCESS_NONE;
		mMsrManager = new MsrManager();
		
		for(int i=0; i<mAutoStatusBack.length; i++) {
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
	}

	/** 현재 수행 중인 프로세스 값을 반환
	 * 상태 확인을 위한 프로세스 값을 반환한다. 
	 * @return 현재 수행 중인 프로세스 값
	 */
	int getCurrentProcess() {
		return mCurrentProcess;
	}
	
	/** 현재 수행 중인 프로세스 값을 설정
	 * 상태 확인을 위한 프로세스 값을 설정한다. 
	 * @param value 현재 수행 중인 프로세스 값
	 */
	void setCurrentProcess(int value) {
		mCurrentProcess = value;
	}
	
	/** 핸들러 초기화
	 * 핸들러의 기본 변수를 초기화 한다. 
	 */
	void initialize() {
		mCurrentProcess = BixolonPrinter.PROCESS_NONE;
		for(int i=0; i<mAutoStatusBack.length; i++) {
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		}
	}
	
	/** 메시지 처리
	 * 전달된 메시지를 확인하여 명령어에 해당하는 처리를 수행한다. 
	 * 실제 데이터의 처리는 dispatchMessage 함수에서 처리한다.
	 * @param msg 전달된 메시지, 명령어 ID를 포함하고 있다. 
	 */
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case BixolonPrinter.MESSAGE_STATE_CHANGE:
			if(msg.arg1 == BixolonPrinter.STATE_CONNECTED) { // 모델명 요청 시
				mServiceManager.executeCommand(BixolonPrinter.PROCESS_CONNECTED, Command.PRINTER_ID_PRINTER_MODEL);
			} else {
				// Other states are forwarded unchanged, with the printer object hash code as obj.
				mApplicationHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;			
		case BixolonPrinter.MESSAGE_READ:
			byte[] readBuf = (byte[]) msg.obj;
			
			boolean isAutoStatusBack = handleAutoStatusBack(readBuf, msg.arg1); 
			// Bytes after the 4-byte status frame belong to the reply of the pending request and
			// go through dispatchMessage.
			if(isAutoStatusBack && msg.arg1 > 4) { // 기본 상태값 4바이트 이상일 경우
				dispatchMessage(Arrays.copyOfRange(readBuf, 4, msg.arg1)); // IO 메시지 전달
			}
			
			// 오토 스테이터스 백이 아닐 경우에만
			if(!isAutoStatusBack) {
				boolean isMsrData = mMsrManager.handleMsrData(Arrays.copyOfRange(readBuf, 0, msg.arg1)); // MSR 관련 데이터 처리 여부 확인
				
				if(isMsrData) { // MSR 관련 데이터일 경우
					msg = obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_MSR_TRACK, -1, mServiceManager.getPrinterObjectHashCode());
					Bundle bundle = new Bundle();
					byte[][] tracks = mMsrManager.getTrackDatas();
					bundle.putByteArray("msr_track1", tracks[0]);
					bundle.putByteArray("msr_track2", tracks[1]);
					bundle.putByteArray("msr_track3", tracks[2]);
					msg.setData(bundle);
					mApplicationHandler.sendMessage(msg);
				} else { // IO 데이터일 경우
					// arg1 holds the received byte count; readBuf may be longer than that.
					dispatchMessage(Arrays.copyOfRange(readBuf, 0, msg.arg1)); // IO 메시지 전달
				}
			}
			break;			
		case BixolonPrinter.MESSAGE_WRITE: // 요청 취소 확인
			// A cancel is acknowledged only while process 21 is pending; otherwise it is ignored.
			if(mCurrentProcess == BixolonPrinter.PROCESS_UPDATE_FIRMWARE) {
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE, BixolonPrinter.PROCESS_UPDATE_FIRMWARE, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;		
		case BixolonPrinter.MESSAGE_DEVICE_NAME:
			String name = msg.getData().getString("device_name");
			// The name is read before msg is replaced with the outgoing message.
			msg = obtainMessage(BixolonPrinter.MESSAGE_DEVICE_NAME, mServiceManager.getPrinterObjectHashCode());
			Bundle nameBundle = new Bundle();
			nameBundle.putString("device_name", name);
			msg.setData(nameBundle);
			mApplicationHandler.sendMessage(msg);
			break;		
		case BixolonPrinter.MESSAGE_TOAST:
			// The toast text is read before msg is replaced.
			String toast = msg.getData().getString("toast");
			msg = obtainMessage(BixolonPrinter.MESSAGE_TOAST, mServiceManager.getPrinterObjectHashCode());
			Bundle toastBundle = new Bundle();
			toastBundle.putString("toast", toast);
			msg.setData(toastBundle);
			mApplicationHandler.sendMessage(msg);
			break;
		case BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET:
		case BixolonPrinter.MESSAGE_USB_DEVICE_SET:
		case BixolonPrinter.MESSAGE_USB_SERIAL_SET:
		case BixolonPrinter.MESSAGE_NETWORK_DEVICE_SET:
        	// obj is passed through as it is.
        	mApplicationHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
			break;
		}
	}
	
	/** 자동 상태 데이터 반환 처리
	 * @param readBuf 상태에 해당하는 데이터
	 * @param size 상태에 해당하는 데이터의 크기
	 * @return 자동 상태 데이터일 경우 true
	 */
	private boolean handleAutoStatusBack(byte[] readBuf, int size) {
		// A 4-byte status frame is recognised by byte 1 being 0x00 and byte 3 being 0x0F. It is
		// reported only when it differs from the last stored frame; a repeated frame still returns
		// true, so the caller does not treat it as IO or MSR data.
		if(size >= 4 && readBuf[1] == 0x00 && readBuf[3] == 0x0F) { // 4바이트 이상일 경우 다시 한번 확인
			byte[] data = Arrays.copyOfRange(readBuf, 0, 4);
			boolean isAutoStatusBack = Arrays.equals(data, mAutoStatusBack);
			
			if(!isAutoStatusBack) { // 이전과 다를 경우
				// Storing the new frame suppresses later identical frames until the status changes
				// again.
				mAutoStatusBack = data;
				
				int status = 0x00;
				if(( mAutoStatusBack[0] & 0x08 ) == 0x08) {
					status |= BixolonPrinter.AUTO_STATUS_OFF_LINE;
				}
				if(( mAutoStatusBack[0] & 0x20) == 0x20) {
					status |= BixolonPrinter.AUTO_STATUS_COVER_OPEN;
				}
				if(( mAutoStatusBack[0] & 0x40) == 0x40) {
					status |= BixolonPrinter.AUTO_STATUS_PAPER_FED;
				}
				if(( mAutoStatusBack[1] & 0x20) == 0x20) {
					status |= BixolonPrinter.AUTO_STATUS_UNRECOVERABLE_ERROR;
				}
				if(( mAutoStatusBack[1] & 0x40) == 0x40) {
					status |= BixolonPrinter.AUTO_STATUS_AUTO_RECOVERABLE_ERROR;
				}
				if(( mAutoStatusBack[2] & 0x0C) == 0x0C) {
					status |= BixolonPrinter.AUTO_STATUS_NO_PAPER;
				}
				
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_AUTO_STATUS_BACK, status, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			
			return true;
		} else {		
			return false;
		}
	}
	
	/** 메시지 분석 수행
	 * 전달된 바이트 정보를 분석하여 현재 수행중인 프로세스와 함께 각 명령에 필요한 수행을 담당한다.
	 * @param readBuf 수신된 정보 바이트
	 */
	public void dispatchMessage(byte[] readBuf) {
		// This overload takes raw bytes and is not Handler.dispatchMessage(Message). Each reply is
		// read according to the pending request in mCurrentProcess, so that value must be set
		// before the command is sent.
		switch(mCurrentProcess) {
		case BixolonPrinter.PROCESS_RESPONSE: // 프린터 초기화
			mCurrentProcess = BixolonPrinter.PROCESS_NONE;
			mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_PRINT_COMPLETE, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			break;
		case BixolonPrinter.PROCESS_GET_STATUS1: // 프린터 상태 확인
			if(readBuf.length == 1) {
				if((readBuf[0] & 0x04) == 0x04) { // offline 상태
					mStatus |= BixolonPrinter.STATUS_COVER_OPEN;
				}
				if((readBuf[0] & 0x08) == 0x08) { // cover open
					mStatus |= BixolonPrinter.STATUS_PAPER_FED;
				}
				if((readBuf[0] & 0x20) == 0x20) { // Paper by button
					mStatus |= BixolonPrinter.STATUS_PRINTING_STOPPED;
				}
				if((readBuf[0] & 0x40) == 0x40) { // Error 
					mStatus |= BixolonPrinter.STATUS_ERROR_OCCURRED;
				}
				
				// The status query is chained: process 4 adds the paper bits to the same mStatus
				// before one combined report is sent.
				mCurrentProcess = BixolonPrinter.PROCESS_GET_STATUS2;
				mServiceManager.executeCommand(mCurrentProcess, 0);
			}
			break;
		case BixolonPrinter.PROCESS_GET_STATUS2: // 롤지/티켓지 상태 확인
			if(readBuf.length == 1) {
				if((readBuf[0] & 0x60) == 0x60) { // 용지 없는 상태
					mStatus |= BixolonPrinter.STATUS_PAPER_NOT_PRESENT;
				}
				
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_STATUS, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				// Clearing after the report makes the next status query start from zero.
				mStatus = 0; 
			}			
			break;
		case BixolonPrinter.PROCESS_GET_PRINTER_ID: // 프린터접속
			if(readBuf[0] == 0x5F && readBuf[readBuf.length - 1] == 0) {
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				
				// The id buffer has one byte per reply byte after the header, so unused bytes stay
				// 0. trim at the next step strips them, because String.trim removes characters up
				// to U+0020.
				byte[] id = new byte[readBuf.length - 1];
				int i = 1;
				
				for( ; readBuf[i] != 0; i++) {
					if(i >= readBuf.length) {
						break;
					}
					
					id[i - 1] = readBuf[i];
				}
				
				String idString = new String(id);
				idString = idString.trim(); // 공백 제거
				
				Message msg = mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_PRINTER_ID, -1, mServiceManager.getPrinterObjectHashCode());
				Bundle bundle = new Bundle();
				bundle.putString("printer_id", idString);
				msg.setData(bundle);
				mApplicationHandler.sendMessage(msg);
			}
			break;
		case BixolonPrinter.PROCESS_GET_TPH_THEMISTOR_STATUS: // 용지센서 상태 확인
			if(readBuf.length == 1) {
				int mask = 0; // 마스크 초기화
				
				if((readBuf[0] & 0x04) == 0x04) { // sensor status
					mask |= BixolonPrinter.STATUS_TPH_OVER_HEATING;
				}
				
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;					
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_TPH_THEMISTOR_STATUS, mask, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_GET_POWER_MODE: // 커버 센서 상태 확인
			if(readBuf.length == 1) {
				int mask = 0; // 마스크 초기화
				
				if((readBuf[0] & 0x40) == 0x40) { // sensor status
					mask |= BixolonPrinter.STATUS_SMPS_MODE;
				}
				
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;					
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_POWER_MODE, mask, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_EXECUTE_DIRECT_IO: { // IO 데이터 송수신
			mCurrentProcess = BixolonPrinter.PROCESS_NONE;
			// IO 메시지 전달
			Message msg = mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_EXECUTE_DIRECT_IO, -1, mServiceManager.getPrinterObjectHashCode());
			Bundle bundle = new Bundle();
			bundle.putByteArray("direct_io", readBuf);
			msg.setData(bundle);
			mApplicationHandler.sendMessage(msg);
			break;
		}
		case BixolonPrinter.PROCESS_SET_SINGLE_BYTE_FONT: // 싱글바이트 코드페이지 설정
			if(readBuf.length > 2 && readBuf[0] == 0x37 && readBuf[1] == 0x20 && readBuf[2] == 0x00) {				
				// The size counts CODE_PAGE_437_USA, but the bytes put come from
				// getCodePageCommand, so every single-byte code page command must have that same
				// length. A longer one makes put throw BufferOverflowException, and a shorter one
				// leaves zero bytes at the end of the array.
				int bufferSize = Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
						+ Command.CODE_PAGE_437_USA.length
						+ Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
						+ Command.SINGLE_BYTE_FONT.length
						+ Command.ENABLE_PRINTER.length
						+ Command.MEMORY_SWITCH_SETTING_FUNCTION2.length;
	        	
				ByteBuffer buffer = ByteBuffer.allocate(bufferSize); 
	        
				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3); // FS ( E
				buffer.put(CodePageManager.getCodePageCommand(mServiceManager.getCodePage(), false)); // 코드페이지 변경
				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3); // FS ( E
				buffer.put(Command.SINGLE_BYTE_FONT); // 싱글바이트 폰트
				buffer.put(Command.ENABLE_PRINTER); // 프린터 허용
				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);	 // 기준값 적용 명령
				
				// The settings are written before process 12 reads the memory switch back, so the
				// name reported reflects the new code page.
				mServiceManager.executeCommand(buffer.array(), false); // 프린터로 싱글바이트 명령어 전송 (암호화 X)
				
				mCurrentProcess = BixolonPrinter.PROCESS_GET_SINGLE_BYTE_FONT;
				mServiceManager.executeCommand(mCurrentProcess, 0);
			}
			break;
		case BixolonPrinter.PROCESS_SET_DOUBLE_BYTE_FONT: // 더블바이트 코드페이지 설정
			if(readBuf.length > 2 && readBuf[0] == 0x37 && readBuf[1] == 0x20 && readBuf[2] == 0x00) {
				// The same length rule holds here with KS5601: every double-byte code page command
				// must be exactly as long as KS5601.
				int bufferSize = Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
							+ Command.DOUBLE_BYTE_FONT.length
							+ Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
							+ Command.KS5601.length
							+ Command.ENABLE_PRINTER.length
							+ Command.MEMORY_SWITCH_SETTING_FUNCTION2.length;
								
				ByteBuffer buffer = ByteBuffer.allocate(bufferSize); 
				
				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3); // FS ( E
				buffer.put(Command.DOUBLE_BYTE_FONT); // 더블바이트 폰트
				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3); // FS ( E
				buffer.put(CodePageManager.getCodePageCommand(mServiceManager.getCodePage(), true)); // 더블바이트 코드페이지
				buffer.put(Command.ENABLE_PRINTER); // 프린터 허용
				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);	 // 기준값 적용 명령
				
				mServiceManager.executeCommand(buffer.array(), false); // 프린터로 더블바이트 명령어 전송 (암호화 X)
				
				// 더블바이트 프린트
				String filePath = null;
				int model = mServiceManager.getPrinterModel();
				
				// Each listed model maps to its own asset folder of double-byte binaries.
				switch(model) {
				case ServiceManager.MODEL_BPP_100:
				case ServiceManager.MODEL_SPP_100:
					filePath = "bpp_spp_100";
					break;
				case ServiceManager.MODEL_SRP_F310:
				case ServiceManager.MODEL_SRP_F312:
					filePath = "srp_f31x";
					break;
				case ServiceManager.MODEL_SRP_330:
				case ServiceManager.MODEL_SRP_350:
				case ServiceManager.MODEL_SRP_352:
					filePath = "srp_3xx";
					break;
				}
				
				// Only code pages 124 to 127 send a binary; any other code page sends none.
				switch(mServiceManager.getCodePage()) { // 코드페이지별 더블바이트 이미지 출력
				case BixolonPrinter.DOUBLE_BYTE_FONT_KS5601:
					mServiceManager.executeCommand(Utility.getBinary(mContext, filePath + "/kor.bin"), false);
					break;
				case BixolonPrinter.DOUBLE_BYTE_FONT_BIG5:
					mServiceManager.executeCommand(Utility.getBinary(mContext, filePath + "/big5.bin"), false);
					break;
				case BixolonPrinter.DOUBLE_BYTE_FONT_GB2312:
					mServiceManager.executeCommand(Utility.getBinary(mContext, filePath + "/gb2312.bin"), false);
					break;
				case BixolonPrinter.DOUBLE_BYTE_FONT_SHIFT_JIS:
					mServiceManager.executeCommand(Utility.getBinary(mContext, filePath + "/jap.bin"), false);
					break;
				}
				
				mCurrentProcess = BixolonPrinter.PROCESS_GET_DOUBLE_BYTE_FONT;
				mServiceManager.executeCommand(mCurrentProcess, 0);
			}
			break;
		case BixolonPrinter.PROCESS_GET_SINGLE_BYTE_FONT: // 싱글바이트 데이터 확인
			// The process is cleared before the check, so a malformed reply ends the request
			// without a message. Process 14 behaves the same way.
			mCurrentProcess = BixolonPrinter.PROCESS_NONE;
			if(readBuf.length > 10 && readBuf[0] == 0x37 && readBuf[1] == 0x21 && readBuf[10] == 0x00) {
				ByteBuffer buffer = ByteBuffer.allocate(8); 
		        
				// Bytes 2..9 are the eight memory switch bytes between the 0x37 0x21 header and
				// the 0x00 at index 10.
				buffer.put(readBuf, 2, 8);
				String codePage = CodePageManager.getSingleByteCodePageName(buffer.array());
									
				// 메시지 전달
				Message msg = mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE, BixolonPrinter.PROCESS_SET_SINGLE_BYTE_FONT, -1, mServiceManager.getPrinterObjectHashCode());
				Bundle bundle = new Bundle();
				bundle.putString("code_page", codePage);
				msg.setData(bundle);
				mApplicationHandler.sendMessage(msg);
			}
			break;
		case BixolonPrinter.PROCESS_GET_DOUBLE_BYTE_FONT: // 더블바이트 설정 완료 확인
			if(readBuf[0] == 0x5F && readBuf[readBuf.length - 1] == 0) {				
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;				
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE, BixolonPrinter.PROCESS_SET_DOUBLE_BYTE_FONT, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_GET_PRINT_SPEED: // 프린팅 속도 반환
			if(readBuf.length > 10 && readBuf[0] == 0x37 && readBuf[1] == 0x21 && readBuf[10] == 0x00) {	
				ByteBuffer buffer = ByteBuffer.allocate(8); 
				buffer.put(readBuf, 2, 8);
				int speed = PropertyManager.getSpeed(buffer.array());
			
    			mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_PRINT_SPEED, speed, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			mCurrentProcess = BixolonPrinter.PROCESS_NONE;
			break;
		case BixolonPrinter.PROCESS_SET_PRINT_SPEED: // 새로운 값으로 프린팅 속도 설정
			if(readBuf.length > 10 && readBuf[0] == 0x37 && readBuf[1] == 0x21 && readBuf[10] == 0x00) {
				ByteBuffer buffer = ByteBuffer.allocate(8); 
				buffer.put(readBuf, 2, 8);
				// First step: the current density is read back and kept, then the memory switch
				// write is requested. The printer's 3-byte 0x37 0x20 0x00 reply leads to the write
				// below.
				mServiceManager.setPrintDenstiy(PropertyManager.getDensity(buffer.array()));
				mServiceManager.executeCommand(Command.MEMORY_SWITCH_SETTING_FUNCTION1, false);
			} else if(readBuf.length == 3){
				if(readBuf[0] == 0x37 && readBuf[1] == 0x20 && readBuf[2] == 0x00) {
					// The fixed 9 must equal the length returned by getMemorySwitch.
					int bufferSize = Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
					+ 9 // 프린팅 속도 및 농도 명령
					+ Command.MEMORY_SWITCH_SETTING_FUNCTION2.length;
		        	
					ByteBuffer buffer = ByteBuffer.allocate(bufferSize); 
                    
					buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3); // FS ( E
                    buffer.put(PropertyManager.getMemorySwitch(1, mServiceManager.getPrintSpeed(), mServiceManager.getPrintDensity())); // 프린팅 속도 및 농도 값을 메모리 스위치로 변환
                    buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);	 // 기준값 적용 명령

                    mServiceManager.executeCommand(buffer.array(), false); // 프린터로 속도 및 농도 값에 해당하는 메모리 스위치 데이터 전송 (암호화 X)
                    mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				}
			}
			break;
		case BixolonPrinter.PROCESS_GET_PRINT_DENSITY: // 프린팅 농도 반환
			if(readBuf.length > 10 && readBuf[0] == 0x37 && readBuf[1] == 0x21 && readBuf[10] == 0x00) {
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				ByteBuffer buffer = ByteBuffer.allocate(8); 
				buffer.put(readBuf, 2, 8);
				int density = PropertyManager.getDensity(buffer.array());
									
    			mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_PRINT_DENSITY, density, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_SET_PRINT_DENSITY: // 새로운 값으로 프린팅 농도 설정
			if(readBuf.length > 10 && readBuf[0] == 0x37 && readBuf[1] == 0x21 && readBuf[10] == 0x00) {
				ByteBuffer buffer = ByteBuffer.allocate(8); 
				buffer.put(readBuf, 2, 8);
				// This mirrors process 15: the stored speed is kept so that only the density
				// changes.
				mServiceManager.setPrintSpeed(PropertyManager.getSpeed(buffer.array()));
				mServiceManager.executeCommand(Command.MEMORY_SWITCH_SETTING_FUNCTION1, false);
			} else if(readBuf.length > 2 && readBuf[0] == 0x37 && readBuf[1] == 0x20 && readBuf[2] == 0x00) {
				// 프린팅 기준값 설정 (프린팅 속도 및 농도) 값 기준값 설정
				int bufferSize = Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
						+ 9 // 프린팅 속도 및 농도 명령
						+ Command.MEMORY_SWITCH_SETTING_FUNCTION2.length;
			        	
				ByteBuffer buffer = ByteBuffer.allocate(bufferSize); 
	                    
				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3); // FS ( E
	            buffer.put(PropertyManager.getMemorySwitch(1, mServiceManager.getPrintSpeed(), mServiceManager.getPrintDensity())); // 프린팅 속도 및 농도 값을 메모리 스위치로 변환
	            buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);	 // 기준값 적용 명령
	
	            mServiceManager.executeCommand(buffer.array(), false); // 프린터로 속도 및 농도 값에 해당하는 메모리 스위치 데이터 전송 (암호화 X)
	            mCurrentProcess = BixolonPrinter.PROCESS_NONE;
			}
			break;
		case BixolonPrinter.PROCESS_GET_NV_IMAGE_KEY_CODES: // NV 이미지 키 코드 확인
			if (readBuf.length > 2 && readBuf[0] == 0x37 && readBuf[1] == 0x72 && readBuf[2] == 0x40) {
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				
				// The ACK is sent before parsing and is sent for every reply that carries the 0x37
				// 0x72 0x40 header.
				mServiceManager.executeCommand(new byte[]{ 0x06 }, false); // ACK 전송				
				ArrayList<Integer> keyCodes = new ArrayList<Integer>();
				
				// The bound length - 1 keeps readBuf[i+1] in range. The scan stops at the first 0
				// byte.
				for(int i=3; i < readBuf.length - 1 && readBuf[i] != 0; i += 2) { 
					// Each key is two ASCII digits, e.g. 0x31 0x32 gives 1*10 + 2 = 12.
					keyCodes.add( (readBuf[i] - 0x30) * 10 + (readBuf[i+1] - 0x30) );
				}

				Message msg = mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_NV_IMAGE_KEY_CODES, -1, mServiceManager.getPrinterObjectHashCode());

				// With no keys, the message is sent without a bundle, so the receiver must handle
				// missing data.
				if(keyCodes.size() > 0) {
					int[] keys = new int[keyCodes.size()];
					
					for(int i=0; i<keys.length; i++) {
						keys[i] = keyCodes.get(i);
					}
					
					Arrays.sort(keys);
					Bundle bundle = new Bundle();
					bundle.putIntArray("nv_image_key_codes", keys);
					msg.setData(bundle);
				}

				mApplicationHandler.sendMessage(msg);
			}
			break;
		case BixolonPrinter.PROCESS_DEFINE_NV_IMAGE:
			mCurrentProcess = BixolonPrinter.PROCESS_NONE;
			
			mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE, BixolonPrinter.PROCESS_DEFINE_NV_IMAGE, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			break;
		case BixolonPrinter.PROCESS_REMOVE_NV_IMAGE:
			mCurrentProcess = BixolonPrinter.PROCESS_NONE;
			
			mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_WRITE, BixolonPrinter.PROCESS_REMOVE_NV_IMAGE, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			break;
		case BixolonPrinter.PROCESS_CONNECTED: { // 프린터 모델명 확인
			String modelName = new String(readBuf).trim();
			
			// The whole trimmed reply is stored as the model name. A reply containing "300" is
			// accepted even without the 0x5F ... 0 framing.
			if((readBuf[0] == 0x5F && readBuf[readBuf.length - 1] == 0) || modelName.indexOf("300") >= 0) {
				mServiceManager.setPrinterModel(modelName);
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_STATE_CHANGE, BixolonPrinter.STATE_CONNECTED, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		}
		case BixolonPrinter.PROCESS_GET_POWER_SAVING_MODE: // 파워 세이빙 시간 반환
			if (readBuf.length > 3 && readBuf[0] == 0x5F && readBuf[3] == 0x00) {
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				
				int powerSavingTime = 0;
				
				if (readBuf[1] == 0x01) {
					// The mask makes the byte unsigned, e.g. 0xC8 gives 200 rather than -56. The
					// time is taken only when byte 1 is 0x01; otherwise 0 is reported.
					powerSavingTime = readBuf[2] & 0xFF;
				}
				
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_POWER_SAVING_MODE, powerSavingTime, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_GET_BATTERY_VOLTAGE_STATUS: // 캐쉬드로어 상태 확인
			if(readBuf.length == 1) {
				int status = 0; // 상태 초기화
				
				if((readBuf[0] & 0x20) == 0x20) {
					status |= BixolonPrinter.STATUS_BATTERY_LOW_VOLTAGE; // K1 로우레벨 확인
				}
				
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;					
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_BATTERY_VOLTAGE_STATUS, status, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_GET_BS_CODE_PAGE: // 싱글바이트 코드페이지 이름 확인
			if(readBuf.length > 10 && readBuf[0] == 0x37 && readBuf[1] == 0x21 && readBuf[10] == 0x00) {
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				
				byte[] memorySwitch = Arrays.copyOfRange(readBuf, 2, 10);
				String codePage = CodePageManager.getSingleByteCodePageName(memorySwitch);
				
				Message msg = mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_BS_CODE_PAGE, -1, mServiceManager.getPrinterObjectHashCode());
				Bundle bundle = new Bundle();
				bundle.putString("code_page", codePage);
				msg.setData(bundle);
				mApplicationHandler.sendMessage(msg);
			}
			break;
		case BixolonPrinter.PROCESS_SET_BS_CODE_PAGE_START: // 메모리 스위치 값 저장 후 설정 요청
			if(readBuf.length > 10 && readBuf[0] == 0x37 && readBuf[1] == 0x21 && readBuf[10] == 0x00) {
				// mMemorySwitch2 stays null until this point, and process 28 reads it.
				mMemorySwitch2 = Arrays.copyOfRange(readBuf, 2, 10);
				mCurrentProcess = BixolonPrinter.PROCESS_SET_BS_CODE_PAGE;
				mServiceManager.executeCommand(mCurrentProcess, 0);
			}
			break;
		case BixolonPrinter.PROCESS_SET_BS_CODE_PAGE: // 저장된 메모리 스위치 값과 코드페이지 설정
			if(readBuf.length > 2 && readBuf[0] == 0x37 && readBuf[1] == 0x20 && readBuf[2] == 0x00) {
				byte[] codePageCommand = CodePageManager.getCodePageCommand(mServiceManager.getCodePage(), false);
				// The first byte of the code page command is dropped before it is written after
				// BS_MEMORY_SWITCH_SETTING_FUNCTION3.
				codePageCommand = Arrays.copyOfRange(codePageCommand, 1, codePageCommand.length);
				
				int bufferSize = Command.BS_MEMORY_SWITCH_SETTING_FUNCTION3.length
						+ codePageCommand.length
						+ mMemorySwitch2.length
						+ Command.BS_MEMORY_SWITCH_SETTING_FUNCTION2.length;
				
				ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
				
				buffer.put(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION3);
				buffer.put(codePageCommand);
				buffer.put(mMemorySwitch2);
				buffer.put(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION2);
				
				// The printer does not answer this write, so the request ends here, as the speed
				// and density writes do.
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;
				mServiceManager.executeCommand(buffer.array(), false);
			}
			break;
		case BixolonPrinter.PROCESS_GET_BATTERY_STATUS: // 용지 확인 - 용지 감지 
			if (readBuf.length == 4 && readBuf[0] == 0x37 && readBuf[1] == 0x45 && readBuf[3] == 0x00) {
				// The cast keeps the sign, so sensor bytes 0x80..0xFF arrive as negative values in
				// arg2.
				int sensor = (int)readBuf[2];
				
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;	
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_BATTERY_STATUS, sensor, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_GET_MSR_MODE: // 용지 확인 - 롤지 상태
			// A byte is signed in Java, so 0x80 reads as -128; the mask with 0xFF is needed for
			// the comparison with 0x80 to ever match.
			if (readBuf.length > 3 && readBuf[0] == 0x37 && (readBuf[1] & 0xFF) == 0x80 && readBuf[3] == 0x00) {
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;	
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_MSR_MODE, readBuf[2], mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		case BixolonPrinter.PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE: // 시스템 리소스 정보 확인
			if (readBuf.length == 2) { 				
				// The two bytes are little-endian, e.g. 0x34 0x12 gives 0x1234 = 4660.
				int result = readBuf[0] & 0xff;
				result |= (readBuf[1] & 0xff) << 8;
				
				mCurrentProcess = BixolonPrinter.PROCESS_NONE;	
				mApplicationHandler.obtainMessage(BixolonPrinter.MESSAGE_READ, BixolonPrinter.PROCESS_GET_RECEIVE_BUFFER_DATA_SIZE, result, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			}
			break;
		default:
			break;
		}
	}
}
