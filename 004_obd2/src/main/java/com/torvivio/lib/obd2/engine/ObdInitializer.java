/*
 * Brings an ELM327-style OBD adapter from an unknown state to one that answers ECU requests, then
 * reports the outcome once to a listener. The caller builds the initializer, sets a listener and
 * starts the thread; cancel() may be called from any thread at any time. run() drains the input,
 * then makes up to six attempts. Each attempt resets the adapter, reads its version, sends AT
 * setup commands, selects and probes a protocol, waits for an RPM reply and reads the VIN. The
 * results collect in deviceInfo. A failure sends ATPC and ATZ before reporting, and a cancelled
 * run reports nothing.
 */
package com.torvivio.lib.obd2.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.torvivio.lib.obd2.conf.ObdConfig;
import com.torvivio.lib.obd2.defs.DeviceInfo;
import com.torvivio.lib.obd2.defs.DeviceInfo.Protocol;
import com.torvivio.lib.obd2.defs.DeviceInfo.Version;
import com.torvivio.lib.obd2.io.HexUtil;
import com.torvivio.lib.obd2.io.ObdCommunicator;
import com.torvivio.lib.obd2.io.ObdLog;
import com.torvivio.lib.obd2.io.ProfileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * This class initializes OBD device with AT commands and prepares for
 * ECU communicating
 * This class behaves as a worker service Thread. Use {@link ObdInitializer#start()} 
 * to run worker Thread and {@link ObdInitializer#cancel()} to stop it.
 * The successful initialization results {@link InitListener#onInitSuccess(ObdInitializer, DeviceInfo,
 * Bundle)} event. If fail, {@link InitListener#onInitError(ObdInitializer, InitErrorType,
 * String, Bundle)} event.   
 */
public final class ObdInitializer extends Thread {
	
    private static final String TAG = "obd-initializer";

	protected final Context context;
    protected final ObdConfig config;   
    protected final BufferedInputStream input;
    protected final BufferedOutputStream output;
    protected final DeviceInfo deviceInfo = new DeviceInfo();
    protected final Bundle initArgs;

    protected InitListener listener;
    
    /* 	Initialization error types */
    public enum InitErrorType {
    	NOT_SUPPORT_DEVICE, 
    	NOT_SUPPORT_PROTOCOL,
    	IO_ERROR,
    	BUS_INIT_ERROR,
    }
    
    /**
     * Init flag to cancel initialization.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    // Never set to true in this class; when set, one ATCM 000 retry is made while waiting for RPM
    private boolean resetPending;

    
    /** 
     * Initializer Listener used to notify the result of initialization.
     * The initialization arguments {@link Bundle} are passed back with either result.
     */
    public interface InitListener {
    	void onInitSuccess(ObdInitializer init, DeviceInfo info, Bundle initArgs);
        void onInitError(ObdInitializer init, InitErrorType errorType, String message, Bundle initArgs);
    }
    
    /**
     * Constructor
     */
    public ObdInitializer(Context context, ObdConfig config, BufferedInputStream input, 
    		BufferedOutputStream output, Bundle initArgs) {
        // Names the thread so that it can be told apart in thread dumps.
        super("obd-initializer");
        this.context = context;
        this.config = config;
        this.input = input;
        this.output = output;
        // Copying the bundle means later changes the caller makes to its own bundle do not reach
        // the arguments handed back to the listener.
        this.initArgs = new Bundle(initArgs);
    }

    /**
     * Set an initialization listener.
     */
    public final void setListener(InitListener listener) {
        // Read only at the end of run(), so it must be set before start() for the result to be
        // delivered.
        this.listener = listener;
    }

    /**
     * Cancel initialization.
     */
    public final void cancel() {
    	// Only sets the flag. The worker sees it between commands, so a command already in
    	// progress still finishes first.
    	cancelled.set(true);
    }

    /**
     * Initialization worker thread body.
     */
    @Override
    public final void run() {		
    	// The flag is not cleared here, so a cancel() made before run() begins still holds.

    	final long t1 = System.nanoTime();
    	
        // A custom init may hold several commands separated by "\n", and each one is sent by
        // sendCustomInit().
        String customInit = config.customInit;
        boolean useCustomInit = !TextUtils.isEmpty(customInit);
        // Any custom init that selects a protocol itself disables the automatic ATSP step. Case
        // and spaces are ignored, so "at sp 6" becomes "ATSP6" and still counts.
        boolean useAutoSearch = (!useCustomInit || !customInit.toUpperCase(Locale.US).replace(" ", "").contains("ATSP"));
  
        boolean isSuccessful = false;
        // These are the defaults reported when attempts run out, when an auto-search command is
        // rejected or when the thread is interrupted. Only the IO and unsupported-device paths
        // replace them.
        InitErrorType errorType = InitErrorType.BUS_INIT_ERROR;
        String errorMessage = "";

        // #0 Protocols to try; the first entry may be replaced by the configured protocol
        int protocolNumber = 0;
        // Six attempts in all, but protocolIndex advances only when the protocol search fails. A
        // failed reset or RPM wait retries the same entry and still uses up an attempt.
        int[] protocol = {0, 3, 4, 5, 6, 0};

        // A configured protocol replaces only the first entry. For example "6" gives {6, 3, 4, 5,
        // 6, 0}. A value that is not a number leaves 0, which means automatic search.
        if (config.protocol != null) {
        	try {
        		protocol[0] = Integer.parseInt(config.protocol);
        	} catch (NumberFormatException e) {}
        }
        
        // Flush input buffer
        try {
        	// Stale bytes from an earlier session would otherwise be read as the reply to the
        	// first ATZ.
        	ObdCommunicator.drainInput(input);
        } catch (Exception e) {
        	ObdLog.error(TAG, "Error while flushing: " + e.getMessage());
        }
        
        // Initialization
        int protocolIndex = 0;
        // Example: if the search on protocol 0 fails, protocolIndex becomes 1 and the next attempt
        // starts over from ATZ and uses protocol 3.
        for (int attempt = 0; !cancelled.get() && attempt < protocol.length; attempt++) {
        	
            Logger.getLogger(TAG);
            
            // Never out of range: protocolIndex rises at most once per attempt, and is read before
            // it rises.
            protocolNumber = protocol[protocolIndex];
        	
        	try {
        		
        		// #1 Reset
                // #2 get device version
                if (!resetAndReadVersion())
                    continue;
                // Cancellation is checked after each step so that a cancel() gives up within one
                // command round-trip.
                if (cancelled.get())
                	break;
                
        		// #3 Echo off
        		disableEcho();
                if (cancelled.get()) 
                	break;

                // Echo off again
        		disableEcho();
        		if (cancelled.get()) 
                	break;
        		
                // #4 ATI
                String atiResponse = ObdCommunicator.sendCommand("ATI", output, input);
                ObdLog.debug(TAG, "> ATI : " + atiResponse.replace("\r", "\\r"));
                Logger.getLogger(TAG);
                // The carriage returns are stripped so that chipset holds a single line of text.
                deviceInfo.chipset = atiResponse.replace("\r", "");
                if (cancelled.get()) 
                	break;
                
                // #5 Linefeed off
                logResult("linefeed off", ObdCommunicator.sendCommand("ATL0", output, input).contains("OK"));
                if (cancelled.get()) 
                	break;
                
                // #6 Memory off
                logResult("memory off", ObdCommunicator.sendCommand("ATM0", output, input).contains("OK"));
                
                if (cancelled.get()) 
                	break;
                
                // #7 Headers off
                logResult("header off", ObdCommunicator.sendCommand("ATH0", output, input).contains("OK"));
                if (cancelled.get()) 
                	break;
                
                // #8 space off
                boolean noSpace;
                // Versions are compared by enum ordinal, which assumes that Version declares its
                // constants from oldest to newest.
                if (deviceInfo.version.ordinal() >= Version.V1_3.ordinal()) {
                	String response = ObdCommunicator.sendCommand("ATS0", output, input);
                	logResult("space off", response.contains("OK"));
                	noSpace = response.contains("OK");
                } else {
                	noSpace = false;
                }
                // Later stages can read this to know whether replies carry spaces between the hex
                // bytes.
                deviceInfo.noSpace = noSpace;
                
                if (cancelled.get()) 
                	break;
                
                // #9 at2
                if (config.at2Enabled) {
                	// ATAT2 is sent only when the detected version is at least V1_2; older
                	// adapters skip it.
                	if (deviceInfo.version.ordinal() >= Version.V1_2.ordinal()) {
                		logResult("ATAT2", ObdCommunicator.sendCommand("ATAT2", output, input).contains("OK"));
                	}
                
                	if (cancelled.get()) 
                		break;
                }

                // #10 custom initialization command
                if (useCustomInit) {
                	// Runs after the standard setup, so custom commands can override any setting
                	// made above.
                	sendCustomInit(customInit);
                	
                	if (cancelled.get()) 
                    	break;
                }
                
                // #11 send auto search
                if (useAutoSearch) {
                	String response = "";
                	// For 0 the command is ATSPA0, a search that the adapter starts on its own.
                	// Other numbers fix the protocol, for example ATSP3.
                	if (protocolNumber == 0) {
                		response = ObdCommunicator.sendCommand("ATSPA" + protocolNumber, output, input);
                		ObdLog.debug(TAG, "> ATSPA" + protocolNumber + " : " + response.replace("\r", "\\r"));
                	} else {
                		response = ObdCommunicator.sendCommand("ATSP" + protocolNumber, output, input);
                		ObdLog.debug(TAG, "> ATSP" + protocolNumber + " : " + response.replace("\r", "\\r"));
                	}
                	// The numbers up to 5, including 0, count as slow. They get a one-second
                	// pause, while protocol 6 goes on at once.
                	if (isSlowProtocol(protocolNumber)) {
                		Thread.sleep(1000);
                	}
                	logResult("search protocol@" + protocolNumber, response.contains("OK"));
                	// A reply without OK ends every attempt, not just this one, and the run
                	// reports BUS_INIT_ERROR.
                	if (!response.contains("OK")) break;
                	
                    if (cancelled.get())
                    	break;
                }

                // #12 search suitable protocol
                if (!searchProtocol(protocolNumber)) {
                	// Only a failed protocol search moves on to the next protocol. Every other
                	// failure in an attempt retries the same entry.
                	protocolIndex++;
                	continue;
                }
                if (cancelled.get()) 
                	break;
          
                // #13 RPM
                if (!waitForRpm()) {
                	// A missing RPM reply uses up an attempt but keeps the same protocol.
                	continue;
                }
                if (cancelled.get()) 
                	break;
                
                // #14 read VIN
                deviceInfo.vin = readVin();
                if (cancelled.get()) 
                	break;
        	
            	// Success!
            	isSuccessful = true;
                // Leaving here skips the attempts that remain. The ATPC and ATZ clean-up after the
                // loop runs only when isSuccessful is still false.
                break;   	
        	} 
        	catch (InterruptedException e) {
                // The error type stays BUS_INIT_ERROR, but the listener is still told unless
                // cancel() was also called.
                ObdLog.warn(TAG, "interrupted");
                isSuccessful = false;
                break;
        	} catch (IOException e) {
        		ObdLog.error(TAG, "IO Error: " + e.getMessage());
        		isSuccessful = false;
        		errorType = InitErrorType.IO_ERROR;
        		errorMessage = e.getMessage();
        		break;
            } catch (UnsupportedDeviceException e) {
            	ObdLog.error(TAG, "Not supported OBD Device: " + e.getMessage());
            	isSuccessful = false;
            	// Carries NOT_SUPPORT_PROTOCOL from searchProtocol(), with the raw ATDPN reply as
            	// the message.
            	errorType = e.errorType;
            	errorMessage = e.getMessage();
        		break;
            }
        }
        
        final long t2 = System.nanoTime();
        ObdLog.debug(TAG, "elapsed time to initialize: " + ((t2 - t1)/1000000) + "ms");

        // Cleanup after a failure: ATPC closes the protocol and ATZ resets the adapter, so the
        // next session starts from defaults. Errors are ignored because a failure is being
        // reported anyway.
        if (!isSuccessful) {
        	// Initialization failed: send ATPC, then reset the device with ATZ
        	try {
        		String response = ObdCommunicator.sendCommand("ATPC", output, input);
        		ObdLog.info(TAG, "> ATPC : " + response.replace("\r", "\\r"));
        	} catch (Exception e) {
        		// No need to do anything
        	}
        	try {
        		String response = ObdCommunicator.sendCommand("ATZ", output, input);
				ObdLog.info(TAG, "> ATZ : " + response.replace("\r", "\\r"));
			} catch (Exception e1) {
				// No need to do anything
			}
        }
        
        // Cancellation wins over the other outcomes. Even a run that has already succeeded reports
        // nothing once cancel() has been called.
        if (cancelled.get()) {
        	// Initialization cancelled.
			// No need to inform the listener
        	
        } else if (isSuccessful) {               
			// The dump runs before the listener is called, so onInitSuccess waits until every
			// debug request has been answered.
			if (config.debugModeEnabled) {
				debugDump();
			}
            ObdLog.info(TAG, "Initialized!");
            // The listener runs on this worker thread, not on the caller's thread.
            if (listener != null) {
            	listener.onInitSuccess(this, deviceInfo, initArgs);
            }

        } else {
        	ObdLog.warn(TAG, "Failed to initialize!");
            if (listener != null) {
            	listener.onInitError(this, errorType, errorMessage, initArgs);
            }
        }
        
        final long t3 = System.nanoTime();
        ObdLog.debug(TAG, "elapsed time to initialized: " + ((t3 - t1)/1000000) + "ms");
         
    	ObdLog.debug(TAG, "obd-initializer :: exit!");
    }
    
    /**
     * ATZ (reset) device and read device version identifier
     */
    private boolean resetAndReadVersion() throws IOException, InterruptedException {
        try {
            // A reset reply takes longer than a normal one, so the read limit is raised while ATZ
            // runs and then set back to the usual 200.
            ObdCommunicator.maxReadAttempts = 1000;
            String response = ObdCommunicator.sendCommand("ATZ", output, input);
            ObdCommunicator.maxReadAttempts = 200;
            ObdLog.debug(TAG, "> ATZ : " + response.replace("\r", "\\r"));
            
            // Takes the three characters after the first 'v'. For example "ELM327 v1.5" gives
            // "1.5", which maps to V1_5. If there is no 'v', indexOf returns -1, so reading starts
            // at index 0.
            int i = response.indexOf('v') + 1;
            try {
            	// Thresholds run from newest to oldest, so 1.4 maps to V1_4 and anything below 1.1
            	// maps to V1_0.
            	float version = Float.parseFloat(response.substring(i, i + 3));
            	if (version >= 2.1F) deviceInfo.version = Version.V2_1;
            	else if (version >= 1.5F) deviceInfo.version = Version.V1_5;
            	else if (version >= 1.4f) deviceInfo.version = Version.V1_4;
            	else if (version >= 1.3f) deviceInfo.version = Version.V1_3;
            	else if (version >= 1.2f) deviceInfo.version = Version.V1_2;
            	else if (version >= 1.1f) deviceInfo.version = Version.V1_1;
            	else deviceInfo.version = Version.V1_0;
            } catch (Exception e) {
            	ObdLog.debug(TAG, "failed to parse version string");
            	// An unreadable version string is treated as V1_5, which passes the V1_2 and V1_3
            	// checks in run().
            	deviceInfo.version = Version.V1_5;
            }
            
            ObdLog.debug(TAG, "version=" + deviceInfo.version);
            
			Logger.getLogger(TAG);
			return true;
        } catch (ObdCommunicator.ReadTimeoutException e) {
            // Only a read timeout means "no adapter answer" and returns false. Other IO errors go
            // up to run() and end initialization.
            ObdLog.warn(TAG, "no ATZ response");
        }
        return false;  
    }
    
    /**
     * Sends ATE0 to turn echo off.
     */
    private boolean disableEcho() throws IOException, InterruptedException {
    	String response = ObdCommunicator.sendCommand("ATE0", output, input);
    	logResult("echo off", response.contains("OK"));
    	return response.contains("OK");
    }
    
    private static void logResult(String message, boolean success) {
    	String result = (success) ? " OK" : " FAIL";
    	Logger.getLogger(TAG);
    }
    
    /**
     * With the candidates in run(), 0, 3, 4 and 5 are slow and 6 is not.
     */
    private static boolean isSlowProtocol(int protocolNumber) {
    	return (protocolNumber <= 5);
    }
    
    /**
     * search suitable protocol 
     */
    private boolean searchProtocol(int protocolNumber) throws IOException, InterruptedException { 
    	// Up to three RPM requests are made. A reply counts once it yields at least two data
    	// bytes, which is what parseRpm reads.
    	final int SEARCH_RETRY_COUNT = 3;
    	boolean success = false;
    	// The read limit is raised while the ECU is probed, because the first request on a new
    	// protocol can take long to answer. It is set back to 200 on every return path that passes
    	// through the loop.
    	ObdCommunicator.maxReadAttempts = 2000;
    	// Retry delay: 1000 ms for protocols up to 5 and 100 ms for higher ones.
    	long retryDelay = isSlowProtocol(protocolNumber) ? 1000 : 100;
    	for (int i=0; i<SEARCH_RETRY_COUNT && !cancelled.get(); i++) {
    		// Send an RPM command
            String response = ObdCommunicator.sendCommand(ObdPid.RPM.code, output, input);
            Logger.getLogger(TAG);

            byte[] ecuPacket = extractEcuPacket(ObdPid.RPM.code, response);
			if (ecuPacket == null || ecuPacket.length < 2) {
				try {
					// An interrupt while waiting counts as a failed search, so run() moves on to
					// the next protocol.
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					ObdCommunicator.maxReadAttempts = 200;
					return false;
				}
				continue;
			} else {
				success = true;
				break;
			}

    	}
    	ObdCommunicator.maxReadAttempts = 200;
    	if (!success) return false;
        
        // Read protocol
        String response = ObdCommunicator.sendCommand("ATDPN", output, input);
        // The protocol is read only after the ECU has answered, because during an automatic search
        // ATDPN is not yet final.
        ObdLog.debug(TAG, "> ATDPN : " + response.replace("\r", "\\r"));
        
        parseProtocol(response);
        Logger.getLogger(TAG);
		deviceInfo.protocol = parseProtocol(response);
		// The detected code is written back to the shared config.
		config.protocol = deviceInfo.protocol.getCode();
		ObdLog.debug(TAG, "protocol=" + deviceInfo.protocol);
		
		// Check whether protocol is supported
		if (config.checkProtocol) {
			// With checkProtocol set, only the two ISO 14230-4 and the four ISO 15765-4 protocols
			// are accepted. Any other protocol ends initialization instead of trying the next
			// candidate.
			if (deviceInfo.protocol != Protocol.ISO_14230_4_SI && deviceInfo.protocol != Protocol.ISO_14230_4_FI &&
					deviceInfo.protocol != Protocol.ISO_15765_4_11BIT_500K && deviceInfo.protocol != Protocol.ISO_15765_4_29BIT_500K &&
					deviceInfo.protocol != Protocol.ISO_15765_4_11BIT_250K && deviceInfo.protocol != Protocol.ISO_15765_4_29BIT_250K) {
				throw new UnsupportedDeviceException(InitErrorType.NOT_SUPPORT_PROTOCOL, response);
			}
		}
        
        return true;
    }
    
    /**
     * Maps the ATDPN reply to a Protocol and also saves it to the "obd-engine" preferences.
     */
    private Protocol parseProtocol(String atDpnResponse) {
    	char p = 'A';
    	Protocol protocol = Protocol.AUTO;

    	try {
			// After an automatic search the reply is prefixed with 'A', for example "A6", so the
			// digit after it is used. "A6" gives ISO_15765_4_11BIT_500K and "3" gives ISO_9141_2.
			p = atDpnResponse.charAt(0);
			if (p == 'A')
				p = atDpnResponse.charAt(1);
		} catch (IndexOutOfBoundsException e) {
			// An empty reply returns AUTO without saving anything. An unknown character also gives
			// AUTO, but that one is saved.
			ObdLog.error(TAG, "failed to parse protocol: " + atDpnResponse);
			return protocol;
		}
    	switch (p) {
        case '1':
        	protocol = Protocol.SAE_J1850_PWM;
            break;
        case '2':
        	protocol = Protocol.SAE_J1850_VPW;
            break;
        case '3':
        	protocol = Protocol.ISO_9141_2; 
            break;
        case '4':
        	protocol = Protocol.ISO_14230_4_SI;
            break;
        case '5':
        	protocol = Protocol.ISO_14230_4_FI;
            break;
        case '6':
        	protocol = Protocol.ISO_15765_4_11BIT_500K;
            break;
        case '7':
        	protocol = Protocol.ISO_15765_4_29BIT_500K;
            break;
        case '8':
        	protocol = Protocol.ISO_15765_4_11BIT_250K;
            break;
        case '9':
        	protocol = Protocol.ISO_15765_4_29BIT_250K;
            break;
        case 'A':
        	protocol = Protocol.SAE_J1939_29BIT_250K;
            break;
        case 'B':
        	protocol = Protocol.USER1_CAN;
            break;
        case 'C':
        	protocol = Protocol.USER2_CAN;
            break;
        default:
            break;
    	}

        // Save device protocol to shared preferences
        SharedPreferences prefs = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both the code and the enum name are stored under fixed keys.
        editor.putString("PROFILE_PROTOCOL_NO", protocol.getCode());
        editor.putString("PROFILE_PROTOCOL_NAME", protocol.name());
        ProfileStore.commit(editor);
    	return protocol;
    }
    
    private boolean waitForRpm() throws IOException, InterruptedException {
    	boolean success = false;
    	while (true) {
            // Makes one RPM request. At most one extra request follows, after ATCM 000, because
            // resetPending is cleared before the retry.
            String response = ObdCommunicator.sendCommand(ObdPid.RPM.code, output, input);
            Logger.getLogger(TAG);
    
            byte[] ecuPacket = extractEcuPacket(ObdPid.RPM.code, response);
            // Any reply with two data bytes counts as success, whatever the RPM value.
            if (ecuPacket != null && ecuPacket.length >= 2) {   
            	success = true;
            	float rpm = PidParser.parseRpm(ecuPacket);
            	if (success && rpm == 0) {
            		boolean hybrid = config.hybrid;
            	}
            	break;
            }
            if (resetPending) {            	
            	resetPending = false;
            	
            	ObdCommunicator.sendCommand("ATCM 000 ", output, input);
            	Logger.getLogger(TAG);
            } else {
            	// With no pending reset, a single failed reply ends the wait.
            	break;
            }
        }
    	
    	return success;
    }

	/**
     * Extract ecu response from a raw obd response.
     */
    private static byte[] extractEcuPacket(String command, String response) {
        // Example: for a command such as 010C the marker is 410C, since the mode digit gets 4
        // added. A line "410C1AF8" then yields the bytes 1A and F8.
        final String[] lines = response.split("\r");
        final String ecuResponseMarker = "4" + command.substring(1);
        try {
        	for (String line : lines) {
            	if (line.startsWith(ecuResponseMarker)) {
            		line = line.substring(ecuResponseMarker.length());
            		// Only the first matching line is decoded. Any other ECUs that answer on later
            		// lines are ignored.
            		return HexUtil.hexToBytes(line);
            	}
            }
        } catch (NumberFormatException e) {
        	ObdLog.warn(TAG, "getMainEcuPacket(): NumberFormatException");
        }
		// Also returned when no line matches, so callers must check for null.
		return null;
    }
    
    /**
     * Read VIN from ECU.
     */
    private String readVin() throws IOException, InterruptedException {
    	// The reply is read in full before the protocol is checked, so unknown protocols still
    	// spend one request.
    	String response = ObdCommunicator.sendCommand(ObdPid.VIN.code, output, input);
        ObdLog.debug(TAG, "> 0902 : " + response.replace("\r", "\\r"));
        
        String vin = null;
        try {
        	// CAN protocols send the VIN across several frames. The older protocols use the
        	// single-block parser.
        	switch (deviceInfo.protocol) {
            case ISO_15765_4_11BIT_500K:
            case ISO_15765_4_29BIT_500K:
            case ISO_15765_4_11BIT_250K:
            case ISO_15765_4_29BIT_250K:
            	vin = VinParser.parseMultiLineVin(response);
                break;        
            case SAE_J1850_PWM:
            case SAE_J1850_VPW:
            case ISO_9141_2:
            case ISO_14230_4_SI:
            case ISO_14230_4_FI:
            	vin = VinParser.parseVin(response);
                break;
            // AUTO, J1939 and the user CAN protocols return null, as does any parse exception.
            default:
                break;
            }
        } catch (Exception e) {
        	// Do nothing
        }
        Logger.getLogger(TAG);
        return vin;
    }
    
    private void sendCustomInit(String commands) throws IOException, InterruptedException {
    	// Each line is sent as its own command, and the replies are only logged, never checked for
    	// OK.
    	for (String command : commands.split("\n")) {
            String buffer = ObdCommunicator.sendCommand(command, output, input);
            ObdLog.debug(TAG, "> " + command + " : " + buffer);
        }

        // Gives the adapter time to apply the custom settings before the protocol step.
        Thread.sleep(1000);
    }

    
    private void debugDump() {
    	ObdLog.debug(TAG, "### DEBUG ###");
    	try {
	    	// Headers are switched on so that the logged replies show which ECU answered. They are
	    	// switched off again at the end, because normal parsing expects replies without
	    	// headers.
	    	ObdCommunicator.sendCommand("ATH1", output, input);
	    	for (PidList.PidEntry pid : PidList.supportedPids()) {
	    		String buffer = ObdCommunicator.sendCommand(pid.code, output, input);
	            ObdLog.debug(TAG, "> " + pid.code + " : " + buffer.replace("\r", "\\r"));
	    	}
	    	for (PidList.PidEntry pid : PidList.dataPids()) {
	    		String buffer = ObdCommunicator.sendCommand(pid.code, output, input);
	            ObdLog.debug(TAG, "> " + pid.code + " : " + buffer.replace("\r", "\\r"));
	    	}
	    	for (PidList.PidEntry pid : PidList.statusPids()) {
	    		String buffer = ObdCommunicator.sendCommand(pid.code, output, input);
	            ObdLog.debug(TAG, "> " + pid.code + " : " + buffer.replace("\r", "\\r"));
	    	}
	    	
	    	// Mode 03 asks for stored trouble codes.
	    	String buffer = ObdCommunicator.sendCommand("03", output, input);
            ObdLog.debug(TAG, "> 03 : " + buffer.replace("\r", "\\r"));
	    	ObdCommunicator.sendCommand("ATH0", output, input);
    	} catch (Exception e) {
    		// A failed request skips the ATH0 above, so headers are turned off here.
    		try {
    			ObdCommunicator.sendCommand("ATH0", output, input);
    		} catch (Exception e1) {}
    	}
    	
    	ObdLog.debug(TAG, "### DEBUG ###");
    }

    /**
     * Exception thrown when an OBD device or protocol is not supported
     */
	final static class UnsupportedDeviceException extends RuntimeException {
		/**
		 * Lets searchProtocol() choose the error type that run() passes on to the listener.
		 * Because this is an unchecked exception, it passes through without a throws clause.
		 */
		InitErrorType errorType; 
			
		UnsupportedDeviceException(InitErrorType errorType, String message) {
			super(message);
			this.errorType = errorType;
		}
	}
}
