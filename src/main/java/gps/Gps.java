/*
 * Reads NMEA sentences from a Bluetooth GPS receiver on a background thread and keeps the latest
 * position, speed, course and satellite table in static fields that the getters expose.
 * Constructing the object loads the saved auto-connect flag, device address and last position from
 * the record store and starts the reader thread. close() writes the same values back and clears
 * the auto-connect flag so that the thread drops the link. The thread idles while auto-connect is
 * off. Otherwise it opens the link, splits the byte stream at each '$' and hands GGA, RMC, GSV and
 * GSA sentences to code that updates the shared fields, reconnecting after a pause when the link
 * ends or fails.
 */
package gps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;

import ui.Debug;

public class Gps implements Runnable {
	/**
	 * Milliseconds spent parsing the most recent sentence of each type, measured from
	 * parseTimeStart.
	 */
	public static long parseTimeGGA	= 0;
	public static long parseTimeRMC	= 0;
	public static long parseTimeGSV	= 0;
	public static long parseTimeGSA	= 0;
	public static long parseTimeStart = 0;
	
	/**
	 * Time field of the last GGA sentence, kept as received.
	 */
	public static String time		= "";

	private static int sat			= 0;
	private static int lat			= 0;
	private static int lon			= 0;
	private static int alt			= 0;
	private static int spd			= 0;
	private static int crs			= 0;
	private static int satView		= 0;
	/**
	 * Per-satellite table of 12 slots, filled four slots per GSV message; satUsed holds 1 for
	 * slots whose PRN appeared in the last GSA sentence.
	 */
	private static int satPrn[]		= new int[12];
	private static int satSnr[]		= new int[12];
	private static int satElev[]	= new int[12];
	private static int satAzim[]	= new int[12];
	private static int satUsed[]	= new int[12];
	
	
	/**
	 * Device address placed into the btspp URL; it is saved and restored together with autoConnect
	 * and the last position.
	 */
	private static String url = "";
	private static boolean connected = false;
	private static boolean autoConnect = false;
	
	private static StreamConnection conn = null;
	private static InputStream is = null;

	private static Thread thread = null;

	// Constructor
	public Gps() {
		Debug.print("GPS started");
		
		// load settings
		try {  
	        // open record store
	        RecordStore rs = RecordStore.openRecordStore("setup_gps", true);				
			
	        // if exist data, load it
	        if (rs.getNumRecords() > 0) {
	        	byte[] inputData = rs.getRecord(1);
	        	ByteArrayInputStream bais = new ByteArrayInputStream(inputData);
	        	DataInputStream dis = new DataInputStream(bais);
	        	
	        	// Fields are read in the same order close() writes them, so both sides must change
	        	// together. Any failure keeps the defaults.
	        	autoConnect = dis.readBoolean();
	        	url			= dis.readUTF();
	        	lat			= dis.readInt();
	        	lon			= dis.readInt();
	        	alt			= dis.readInt();
	        }
	        
	        // close record store
	        rs.closeRecordStore();
	    } catch (Exception e) {
			Debug.print("GPS ex reading RecordStore");
	    }
		Debug.print( "GPS select: " + url );
		
		// start thread
		thread = new Thread(this);
		thread.start();
		thread.setPriority(Thread.MAX_PRIORITY);
	}

	public static void close() {
		// save settings
		try {	         
	           // open record store
	           RecordStore rs = RecordStore.openRecordStore("setup_gps", true);				
	           
	           // store new data
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	DataOutputStream dos = new DataOutputStream(baos);
	        	
	        	dos.writeBoolean(autoConnect);
	        	dos.writeUTF(url);
	        	dos.writeInt(lat);
	        	dos.writeInt(lon);
	        	dos.writeInt(alt);
	        	
	            byte[] data = baos.toByteArray();
	            // Settings always live in record 1, which is created on the first save and
	            // overwritten afterwards.
	            if (rs.getNumRecords() == 0)
	            	rs.addRecord(data, 0, data.length);
	            else
	            	rs.setRecord(1, data, 0, data.length);
	           
				// close record store
	            rs.closeRecordStore();		  
			} catch (Exception e) {
	          Debug.print("GPS ex writing RecordStore");
			}
		
		// Clearing the flag makes the reader thread close the link after its next byte; the sleeps
		// give it time to do so.
		setAutoConnect(false);
		Debug.print("GPS stoped");
		
		try {
            Thread.sleep(500);
        } catch (Exception e4) {
			Debug.print( "GPS " + e4 );
        }
        
		if(connected){
	        try {
	            Thread.sleep(1000);
	        } catch (Exception e4) {
				Debug.print( "GPS " + e4 );
	        }
		}
	}

	public static void   setUrl(String url) {
		Debug.print( "GPS select: " + url );
		Gps.url = url;
	}
	public static String getUrl() {
		return url;
	}
	public static void   setAutoConnect(boolean autoConnect) {
		Gps.autoConnect = autoConnect;
	}

	public static boolean isConnected(){
		return connected;
	}
	public static boolean isAutoConnect(){
		return autoConnect;
	}

	public static int getLon() {
		return lon;
	}
	public static int getLat() {
		return lat;
	}
	public static int getAlt() {
		return alt;
	}
	public static int getSpd() {
		return spd;
	}
	public static int getCrs() {
		return crs;
	}
	public static int getSat() {
		return sat;
	}
	public static int getSatView() {
		return satView;
	}
	public static int getSatPrn(int i) {
		return satPrn[i];
	}
	public static int getSatSnr(int i) {
		return satSnr[i];
	}
	public static int getSatElev(int i) {
		return satElev[i];
	}
	public static int getSatAzim(int i) {
		return satAzim[i];
	}
	public static int getSatUsed(int i) {
		return satUsed[i];
	}

	// Thread run
	public void run() {
		
		while(true) {
			// While auto-connect is off, the flag is polled once a second.
			if(!autoConnect){
				try {
		            Thread.sleep(1000);
		        } catch (Exception e4) {
					Debug.print( "GPS " + e4 );
		        }
				continue;
			}
			
			// Make the connection and open the InputStream
		    try {
		    	// JSR-82 serial-port URL on channel 1 of the stored device address.
		    	conn = (StreamConnection)Connector.open("btspp://" + url + ":1;authenticate=false;encrypt=false;master=false");
		      	is = conn.openInputStream();
		      	
		      	connected = true;
				Debug.print( "GPS connected" );	    
				
				// line collects bytes up to and including the next '$', so each buffer holds one
				// sentence starting with its id, such as "GPGGA,...*47\r\n$".
				String line = "";
				while (true) {
			        int n = is.read();
			        // One end-of-stream is retried after 250 ms; a second -1 is appended as a char
			        // and then ends the connection below.
			        if(n==-1){
			        	try {
			        		Thread.sleep(250);
			        	} catch (Exception e4) {
							Debug.print( "GPS " + e4 );
			        	}
			        	n = is.read();
			        }
			        line += (char)n;
			        
			        // process line
					if(n=='$'){
						// More than the five id characters are required, so substring(5) cannot
						// fail; the partial text before the first '$' after connecting matches no
						// id and is dropped.
						if(line.length() > 5){
							parseTimeStart = System.currentTimeMillis();
							if(line.startsWith("GPGGA")){
								// Fields: 0 time, 1 and 2 latitude and hemisphere, 3 and 4
								// longitude and hemisphere, 6 satellites used, 8 altitude.
								// Altitude "545.4" gives alt 545400. Position changes only when
								// altitude, latitude and longitude are all present.
								String[] loc = splitString(line.substring(5, line.length()));
								{
										time = loc[0];
										if(loc[6].length()>0) sat = Integer.parseInt( loc[6] );
										if(loc[8].length()>0 && loc[1].length()>0 && loc[3].length()>0) {
											alt = (int)(1000f * Double.parseDouble(   loc[8])               );
											lat = parseCoordinate(loc[1], loc[2]);
											lon = parseCoordinate(loc[3], loc[4]);
										}
				        		}
								parseTimeGGA = System.currentTimeMillis() - parseTimeStart;
							}
							if(line.startsWith("GPRMC")){
								String[] loc = splitString(line.substring(5, line.length()));
								{
										if(loc[6].length()>0 && loc[7].length()>0){
											// Field 6 is speed in knots times 1852, so 10.5 knots
											// gives 19446; field 7 is course in degrees scaled by
											// GpsMath.DEG.
											spd = (int)(Double.parseDouble(loc[6]) * 1852f);
											crs = (int)(Double.parseDouble(loc[7]) * GpsMath.DEG);
										}
				        		}
								parseTimeRMC = System.currentTimeMillis() - parseTimeStart;
							}
							if(line.startsWith("GPGSV")){
								String[] loc = splitString(line.substring(5, line.length()));
								// Field 1 is the message number and field 2 the satellites in
								// view; message 2 writes slots 4 to 7. The loop takes four groups
								// of PRN, elevation, azimuth and SNR from fields 3 to 18 and skips
								// groups whose slot falls outside the 12-entry table, so message 4
								// changes nothing. Missing fields of a short last message are null
								// and parse as 0.
								satView = parseInt(loc[2]);
								int cnt = (parseInt(loc[1])-1)*4;
								for(int index = 3; index<18; cnt++){
									if(cnt < 0 || cnt >= satPrn.length){
										index += 4;
										continue;
									}
									satPrn[cnt] = parseInt(loc[index++]);
									satElev[cnt] = parseInt(loc[index++]);
									satAzim[cnt] = parseInt(loc[index++]);
									satSnr[cnt] = parseInt(loc[index++]);
								}
								parseTimeGSV = System.currentTimeMillis() - parseTimeStart;
							}
							if(line.startsWith("GPGSA")){
								String[] loc = splitString(line.substring(5, line.length()));
								// The used flags are cleared, then each slot whose PRN matches one
								// of the twelve PRN fields 2 to 13 is marked.
								for(int i2=0; i2<satView && i2<satUsed.length; i2++) satUsed[i2] = 0;
								for(int i1=2; i1<14; i1++){
									int sats = parseInt(loc[i1]);
									for(int i2=0; i2<satView && i2<satUsed.length; i2++)
										if(satPrn[i2]==sats) satUsed[i2] = 1;
								}
								parseTimeGSA = System.currentTimeMillis() - parseTimeStart;
							}
						}
			            line = "";
					}
					
					// disconnect when no more data or autoConnect == false
					if(n==-1 || !autoConnect) { is.close(); conn.close(); break; }
				}
	        } catch (Exception e) {
	    		Debug.print( "GPS error" + e );
	    		// A read or parse error leaves the link open: close it before reconnecting.
	    		try { if (conn != null) conn.close(); if (is != null) is.close(); } catch (Exception e2) { Debug.print( "GPS " + e2 ); }
	        }
	        
	        // Disconnected
			Debug.print("GPS disconected");	
			// The outer loop then reconnects or idles, depending on autoConnect.
			connected = false;

			// Reconnect after 5 second
			if(autoConnect){
				Debug.print("GPS reconnecting...");
				try {
		            Thread.sleep(5000);
		        } catch (Exception e4) {
					Debug.print( "GPS " + e4 );
		        }
			}
		} // while true
	}

	private static int parseCoordinate(String data, String NS){
		double loc = Double.parseDouble(data);
		// The cast binds before the division, so "4807.038" gives 48 degrees and 7.038 minutes, or
		// 48 + 7.038/60 = 48.1173; southern and western values are negated before GpsMath.degToInt
		// converts them.
		int degrees = (int)loc/100;
		double coord = degrees + ((loc-degrees*100.0f)) / 60.0f;
		if (NS.compareTo("S") == 0 || NS.compareTo("W") == 0) coord *= -1;
		return GpsMath.degToInt(coord);
	}
	
	/**
	 * Empty, null or non-numeric text yields 0 instead of throwing, which the GSV and GSA loops
	 * rely on for absent fields.
	 */
	private static int parseInt(String s){
		try{
			return Integer.parseInt(s);
		}catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Character 0, the comma after the sentence id, is skipped, and the text between commas is
	 * returned, with the last field ending at '*' and the checksum dropped. ",A,,C*7F" gives "A",
	 * "", "C". Unused entries of the 25-slot array stay null, and extra fields are dropped with a
	 * debug message.
	 */
	private static String[] splitString(String data) throws Exception{
		int i1=0, i2=1, count=0;
		String[] loc = new String[25];
		while(i2>0) {
			i1 = data.indexOf(",", i2); if(i1<0) i1 = data.indexOf("*", i2);
			if(i1<0) break;
			if (count>=loc.length){ Debug.print("GPS to big nmea cmd"); break; }
			loc[count++] = data.substring(i2, i1);
			i2 = i1 + 1;
        }
		return loc;
	}
	
}
