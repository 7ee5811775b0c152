/*
 * Sends commands to one USB card reader, found by vendor 0x0F39 and product 0x2151, for
 * contactless-card operations and magnetic-stripe settings, and reports each reply's status
 * through an Android Handler. Every public command method packs an opcode and its arguments into a
 * small array and hands it to send_hy_command. That method frames the bytes, writes them as 8-byte
 * HID reports, then starts a thread that reads the reply into the caller-supplied byteCmdBuf and
 * posts a status message. Calls return before the reply arrives, and every call's reply thread
 * writes into the same byteCmdBuf.
 */
package hy;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;

public class HY_RFID {
	// Driver Version related
	private final String strVersion = "Ver2.0";
	
	//UsbSystemControlInterface
	private final byte USB_SYSTEM_CONTROL_INTERFACE = 0x01;
	
	//Header
	public final byte SEND_HEADER = (byte) 0xEA;
	public final byte RECV_HEADER = (byte) 0xED;
	
	//Key & Data Length
	public final byte KEY_LENGTH = 6;
	public final byte DATA_LENGTH = 16;
	public final byte VALUE_LENGTH = 4;
	
	//Sector & Type & Block position
	public final byte SECTOR_STRING_PARSE_POS  = 7;
	public final byte TYPE_STRING_PARSE_POS  = 5;
	public final byte BLOCK_STRING_PARSE_POS  = 6;	
	
	//Mifare Command Set
	public final byte MIFARE_SELECT_COMMAND = 0x01;
	public final byte MIFARE_LOGIN_COMMAND = 0x02;
	public final byte MIFARE_READ_BLOCK_COMMAND = 0x03;
	public final byte MIFARE_WRITE_BLOCK_COMMAND = 0x04;
	public final byte MIFARE_READ_VALUE_COMMAND = 0x05;
	public final byte MIFARE_WRITE_VALUE_COMMAND = 0x06;
	public final byte MIFARE_WRITE_KEYA_COMMAND = 0x07;	
	public final byte MIFARE_INCREMENT_COMMAND = 0x08;
	public final byte MIFARE_DECREMENT_COMMAND = 0x09;
	public final byte MIFARE_HALT_COMMAND = 0x0B;
	public final byte MIFARE_REQUEST_COMMAND = 0x0D;
	public final byte MIFARE_GET_ATS_COMMAND = 0x1A;
	public final byte MIFARE_DESELECT_COMMAND = 0x1B;
	public final byte MIFARE_EXCHANGE_APDU_COMMAND = 0x1C;
	public final byte CMD_FIRMWARE_VERSION = (byte) 0xB0;
	
	//MSR
	public final byte MSR_SET_CONFIGURATION_COMMAND = 0x30;
	public final byte MSR_READ_CONFIGURATION_COMMAND = 0x31;
	public final byte MSR_PROGRAM_KEY_COMMAND = 0x32;
	public final byte MSR_READ_KEY_COMMAND = 0x33;	
	
	//Status code
	public final byte HY_STATUS_SUCCESS = 0x00;
	public final byte HY_STATUS_COLLISION = 0x1E;
	public final byte HY_STATUS_NO_SAK = 0x1F;
	public final byte HY_STATUS_LOGIN_FAIL = 0x20;
	public final byte HY_STATUS_NO_TAG = 0x21;
	public final byte HY_STATUS_NOT_AUTHENTICATED = 0x22;
	public final byte HY_STATUS_READ_FAIL = 0x23;
	public final byte HY_STATUS_WRITE_FAIL = 0x24;
	public final byte HY_STATUS_ACCESS_DENIED = 0x27;
	public final byte HY_STATUS_UNABLE_TO_HALT = 0x28;
	public final byte HY_STATUS_INVALID_PARA = (byte) 0xE6;
	public final byte HY_STATUS_FAIL = (byte) 0xFF;
	
	/**
	 * Caller-owned buffer that each reply thread fills with the raw reply frame, header first; its
	 * length is also the largest reply accepted.
	 */
	private byte[] byteCmdBuf;
	
	private Handler handler = null;
	private UsbManager manager = null;
	private UsbDevice device = null;
	private PendingIntent mPermissionIntent = null;
	
	public HY_RFID(Handler tHandler, UsbManager tManager, UsbDevice tDevice, PendingIntent tPermissionIntent, byte[] CmdBuf)
	{		
		handler = tHandler;
		manager = tManager;
		device = tDevice;	
		mPermissionIntent = tPermissionIntent;		
		byteCmdBuf = CmdBuf;
	}
	
	/**
	 * Posts a Runnable that then sends a Message, so the status reaches the handler on its own
	 * thread; the byte is sign-extended, so HY_STATUS_FAIL (0xFF) arrives as what = -1.
	 */
	private void return_message(final byte msg_val)
	{
		handler.post(new Runnable() {
			public void run() {

				Message msg = new Message();
				msg.what = msg_val;
				handler.sendMessage(msg);
			}
		});	
	}
	
	/**
	 * XOR of the first size bytes; e.g. EA 02 0D gives EA^02=E8, E8^0D=E5.
	 */
	private byte calChecksum(byte[] ptr, int size)
	{
		byte ret_val = 0;
		
		for(int i=0; i<size; i++)
			ret_val ^= ptr[i];
		
		return ret_val;
	}
	
	/**
	 * Returns true once the whole frame is written and the reply thread is started, and false
	 * after posting HY_STATUS_FAIL. The card's own result comes later as a Handler message, not
	 * from this return value.
	 */
	private boolean send_hy_command(byte[] cmd_buf, int cmd_len)
	{
		int sent_len = 0;
		int result = 0;
		boolean end_flag = false;		
		boolean bFindDevice = false;	
		
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if(deviceList.size() == 0) {
        	return_message(HY_STATUS_FAIL);				    
		    return false;
        }
        
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                
        while(deviceIterator.hasNext()){
            // The device field is overwritten by every entry examined, so after the loop it holds
            // the matching reader only when bFindDevice is set.
            device = deviceIterator.next();
            
            if(device.getVendorId()==0x0F39 && device.getProductId()==0x2151){ 
            	// requestPermission only starts Android's asynchronous permission prompt;
            	// hasPermission below stays false until the user has granted access, so the call
            	// fails until then.
            	manager.requestPermission(device, mPermissionIntent);
            	bFindDevice = true;
            	break;
            }
        }
        
        if(bFindDevice == false){
        	return_message(HY_STATUS_FAIL);				    
		    return false;
        }
        
        if(!manager.hasPermission(device)){
        	return_message(HY_STATUS_FAIL);				    
		    return false;
        }
        
		UsbInterface intf1 = device.getInterface(USB_SYSTEM_CONTROL_INTERFACE);
		
		final UsbDeviceConnection connection = manager.openDevice(device);
		
		if(connection == null){
			return_message(HY_STATUS_FAIL);				    
		    return false;
		}
					
		if(!connection.claimInterface(intf1, true)){
			connection.close();
			return_message(HY_STATUS_FAIL);				    
		    return false;
		}
						
		// Frame layout is header, length, payload, checksum, where length counts payload plus
		// checksum; the request command 0x0D becomes EA 02 0D E5.
		byte[] hy_cmd_buf = new byte[cmd_len + 3];		
				
		hy_cmd_buf[0] = SEND_HEADER;
		
		hy_cmd_buf[1] = (byte) (cmd_len + 1);
		
		System.arraycopy(cmd_buf, 0, hy_cmd_buf, 2, cmd_len);		
		
		hy_cmd_buf[cmd_len + 2] = calChecksum(hy_cmd_buf, cmd_len + 2);
		
		int send_len_total = hy_cmd_buf.length;
		
		// Send the framed command in 8-byte reports (report id + 7 payload bytes)
		do {	
			byte[] send_buf = new byte[8];
			send_buf[0] = 1;
			// Each report carries at most 7 frame bytes after report id 1, with unused bytes left
			// zero; a 21-byte write-block frame goes out as three reports of 7, the last taking
			// this branch because 21-14 equals 7.
			if(send_len_total - sent_len <= 7) {
				System.arraycopy(hy_cmd_buf, sent_len, send_buf, 1, send_len_total - sent_len);
				end_flag = true;
			}
			else 
			{
				System.arraycopy(hy_cmd_buf, sent_len, send_buf, 1, 7);
				sent_len = sent_len + 7;
			}					
			
			// HID SET_REPORT (request type 0x21, request 9) with value 0x0301, a feature report
			// with id 1, on interface 1 and a 1000 ms timeout.
			result = connection.controlTransfer(0x21, 9, 769, USB_SYSTEM_CONTROL_INTERFACE, send_buf, send_buf.length, 1000);					
							
			if(result < 0) {

				connection.close();
				return_message(HY_STATUS_FAIL);
				return false;
			}	
		}while(end_flag == false);	
		
		// The reply is polled on a separate thread so the caller is not blocked; the connection is
		// closed by this thread whether it ends on an error, a bad length or a complete frame.
		Thread thread = new Thread(new Runnable(){
			
		    @Override
		    public void run() {	
		    	
		    	int result = 0;		 
				boolean headerFound = false;
				boolean exit_flag = false;
				int rev_cnt = 0;		
			
				do {			
					byte[] receive_buf = new byte[8];
																							
					// HID GET_REPORT (request type 0xA1, request 1) for the same feature report id
					// 1.
					result = connection.controlTransfer(0xA1, 1, 769, USB_SYSTEM_CONTROL_INTERFACE, receive_buf, receive_buf.length, 1000);								
					
					if(result < 0) {												
						handler.post(new Runnable() {
							public void run() {
			
								Message msg = new Message();
								msg.what = HY_STATUS_FAIL;
								handler.sendMessage(msg);
							}
						});
						break;
					}
					
					if(result > 0) {	
										
						for(int i=0; i<receive_buf.length; i++) {							
											
							// Bytes before the first 0xED are discarded; once the header is seen,
							// every later byte is copied, padding included.
							if(receive_buf[i] == RECV_HEADER || headerFound == true) {
								headerFound = true;
								if(rev_cnt >= byteCmdBuf.length) {
									exit_flag = true;
									break;
								}
								byteCmdBuf[rev_cnt++] = receive_buf[i];	
								
								// Once the length byte is in, a negative value (0x80 or above) or
								// a frame longer than byteCmdBuf ends the read with no message;
								// e.g. length 70 needs 72 bytes and is refused for a 64-byte
								// buffer.
								if(rev_cnt == 2 && (byteCmdBuf[1] < 0 || byteCmdBuf[1] + 2 > byteCmdBuf.length)) {
									exit_flag = true;
									break;
								}
								
								// A frame is complete at length + 2 bytes; for ED 02 00 EF,
								// rev_cnt reaches 4, the XOR of ED 02 00 is EF and matches byte 3.
								// A checksum mismatch ends the read without any message.
								if(rev_cnt == byteCmdBuf[1] + 2) {																		
								
									if(calChecksum(byteCmdBuf, byteCmdBuf[1] + 1) == byteCmdBuf[byteCmdBuf[1] + 1]) {					
										
										handler.post(new Runnable() {
										    public void run() {
										    	
												Message msg = new Message();
												
												// Status byte at index 2 is shifted by 0x1A, so
												// success 0x00 arrives as 26 and 0x21 as 59, while
												// 0xE6 (byte value -26) arrives as 0.
												msg.what = byteCmdBuf[2] + 0x1A;					
												handler.sendMessage(msg);											
											}
										});		
									}
									exit_flag = true;
									break;
								}
							}
						}	
					}																											
				}while(exit_flag == false);		
				connection.close();
		    }			    
		});		
		thread.start();	
		
		return true;
	}
	
	public String get_libHYRFID_ver(){
		
		return strVersion + " RFID + MSR";
	}
	
	/**
	 * Returns only whether the request was sent; the version bytes are left in byteCmdBuf when the
	 * reply arrives.
	 */
	public boolean check_firmware_version(){
		
		byte[] buf = new byte[1];
		
		buf[0] = CMD_FIRMWARE_VERSION;					
		
		return send_hy_command(buf, buf.length);
	}
	
	public void RFID_request() {
		
		byte[] packet = new byte[1];
		
		packet[0] = MIFARE_REQUEST_COMMAND;		
		
		send_hy_command(packet, packet.length);		
	}
	
	public void RFID_select() {
		
		byte[] packet = new byte[1];
		
		packet[0] = MIFARE_SELECT_COMMAND;		
		
		send_hy_command(packet, packet.length);			
	}
	
	public void RFID_halt() {
		
		byte[] packet = new byte[1];
		
		packet[0] = MIFARE_HALT_COMMAND;		
		
		send_hy_command(packet, packet.length);	
	}
	
	/**
	 * Nine-byte packet: opcode, sector, type, then exactly KEY_LENGTH key bytes; a key shorter
	 * than 6 bytes makes arraycopy throw before anything is sent.
	 */
	public void RFID_login(byte sector, byte type, byte[] key) {
		
		byte[] packet = new byte[2 + KEY_LENGTH + 1];
		
		packet[0] = MIFARE_LOGIN_COMMAND;
		packet[1] = sector;
		packet[2] = type;
		
		System.arraycopy(key, 0, packet, 3, KEY_LENGTH);
		
		send_hy_command(packet, packet.length);
	}
	
	/**
	 * Eight-byte packet of opcode, sector and the first 6 key bytes.
	 */
	public void RFID_changeKeyA(byte sector,byte[] key) {
		
		byte[] packet = new byte[1 + 1 +KEY_LENGTH];
		
		packet[0] = MIFARE_WRITE_KEYA_COMMAND;
		packet[1] = sector;
		System.arraycopy(key, 0, packet, 2, KEY_LENGTH);
			
		send_hy_command(packet, packet.length);
	}
	
	public void RFID_readBlock(byte block) {
		
		byte[] packet = new byte[2];
		
		packet[0] = MIFARE_READ_BLOCK_COMMAND;
		packet[1] = block;
		
		send_hy_command(packet, packet.length);
	}
	
	/**
	 * The first DATA_LENGTH (16) bytes of data are sent; with opcode and block the frame is 21
	 * bytes, three reports.
	 */
	public void RFID_writeBlock(byte block, byte[] data) {
		
		byte[] packet = new byte[2 + DATA_LENGTH];
		
		packet[0] = MIFARE_WRITE_BLOCK_COMMAND;
		packet[1] = block;
		
		System.arraycopy(data, 0, packet, 2, DATA_LENGTH);
		
		send_hy_command(packet, packet.length);			
	}
	
	public void RFID_readValue(byte block) {
		
		byte[] packet = new byte[2];
		
		packet[0] = MIFARE_READ_VALUE_COMMAND;
		packet[1] = block;
		
		send_hy_command(packet, packet.length);
	}
	
	/**
	 * Value operations send exactly VALUE_LENGTH (4) bytes of data after the block number; the
	 * same layout is used by increment and decrement.
	 */
	public void RFID_writeValue(byte block, byte[] data) {
		
		byte[] packet = new byte[2 + VALUE_LENGTH];
		
		packet[0] = MIFARE_WRITE_VALUE_COMMAND;
		packet[1] = block;
		
		System.arraycopy(data, 0, packet, 2, VALUE_LENGTH);
		
		send_hy_command(packet, packet.length);
	}
	
	public void RFID_increment(byte block, byte[] data){
		
		byte[] packet = new byte[2 + VALUE_LENGTH];
		
		packet[0] = MIFARE_INCREMENT_COMMAND;
		packet[1] = block;
		
		System.arraycopy(data, 0, packet, 2, VALUE_LENGTH);
		
		send_hy_command(packet, packet.length);		
	}
	
	public void RFID_decrement(byte block, byte[] data){
		
		byte[] packet = new byte[2 + VALUE_LENGTH];
		
		packet[0] = MIFARE_DECREMENT_COMMAND;
		packet[1] = block;
		
		System.arraycopy(data, 0, packet, 2, VALUE_LENGTH);
		
		send_hy_command(packet, packet.length);		
	}
	
	public void RFID_getATS(){
		
		byte[] packet = new byte[1];
		
		packet[0] = MIFARE_GET_ATS_COMMAND;
		
		send_hy_command(packet, packet.length);				
	}
	
	public void RFID_deselect(){
		
		byte[] packet = new byte[1];
		
		packet[0] = MIFARE_DESELECT_COMMAND;
		
		send_hy_command(packet, packet.length);
	}
	
	/**
	 * Packet is opcode, the first data_len bytes of data, then one zero byte.
	 */
	public void RFID_exchangeAPDU(byte[] data, int data_len){
		
		byte[] packet = new byte[1 + data_len + 1];
		
		packet[0] = MIFARE_EXCHANGE_APDU_COMMAND;
				
		System.arraycopy(data, 0, packet, 1, data_len);

		packet[1 + data_len] = 0;	
		
		send_hy_command(packet, packet.length);
	}
	
	/**
	 * Bytes 2 to 7 and 9 stay zero; byte 8 holds the track order code, and any sequence string not
	 * listed leaves it zero. A null sequence throws before sending.
	 */
	public boolean MSR_setConfig(byte track_enable, String sequence){
		
		byte[] packet_msr = new byte[10];
		
		packet_msr[0] = MSR_SET_CONFIGURATION_COMMAND;
		packet_msr[1] = track_enable;
		packet_msr[2] = 0;
		packet_msr[3] = 0;
		packet_msr[4] = 0;
		packet_msr[5] = 0;
		packet_msr[6] = 0;
		packet_msr[7] = 0;
		
		if(sequence.equals("1-2-3"))
			packet_msr[8] = Byte.parseByte("00111001" ,2);								
		else if(sequence.equals("1-3-2"))
			packet_msr[8] = Byte.parseByte("00101101" ,2);			
		else if(sequence.equals("2-1-3"))
			packet_msr[8] = Byte.parseByte("00110110" ,2);
		else if(sequence.equals("2-3-1"))
			packet_msr[8] = Byte.parseByte("00011110" ,2);			
		else if(sequence.equals("3-1-2"))
			packet_msr[8] = Byte.parseByte("00100111" ,2);
		else if(sequence.equals("3-2-1"))
			packet_msr[8] = Byte.parseByte("00011011" ,2);				
		
		packet_msr[9] = 0;
		
		return send_hy_command(packet_msr, packet_msr.length);			
	}
	
	/**
	 * Packet is opcode, 3 + index, the constant 2, then strT.length() bytes of strT's
	 * default-charset encoding.
	 */
	public void MSR_programKey(int index, String strT){
		
		byte[] packet_msr = new byte[3 + strT.length()];
		
		packet_msr[0] = MSR_PROGRAM_KEY_COMMAND;
		packet_msr[1] = (byte) (3 + index);
		packet_msr[2] = 2;
		
		System.arraycopy(strT.getBytes(), 0, packet_msr, 3, strT.length());	
		
		send_hy_command(packet_msr, packet_msr.length);			
	}
	
	public void MSR_getConfig(){
		
		byte[] packet = new byte[1];
		
		packet[0] = MSR_READ_CONFIGURATION_COMMAND;
		
		send_hy_command(packet, packet.length);				
	}
	
	/**
	 * index is truncated to its low byte.
	 */
	public void MSR_readProgramKey(int index){
		
		byte[] packet = new byte[2];
		
		packet[0] = MSR_READ_KEY_COMMAND;
		packet[1] = (byte)index;
		
		send_hy_command(packet, packet.length);		
	}
}
