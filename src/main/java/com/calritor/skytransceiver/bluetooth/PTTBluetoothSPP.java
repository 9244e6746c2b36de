/*
 * Keeps one classic Bluetooth serial (RFCOMM) link to a push-to-talk accessory, turns what the
 * accessory sends into numbered events through sendEvent, and writes short fixed 7-byte frames
 * back to it. connect is synchronized and always calls close first. It then connects through
 * createAndConnect, stores the socket streams and starts a MessageReceiver thread that blocks on
 * the input stream. close is not synchronized, so it can run from the receiver thread, from
 * disconnect or during a connect. The fields socket, the streams, mDevice, receiveThread,
 * connecting and receiveThreadInterrupted are shared between the caller and receiver threads,
 * which is why the flags are volatile.
 */
package com.calritor.skytransceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zalmemex.tblock.android.util.Logger;
import com.calritor.skytransceiver.audio.PTTAudioManager;
import com.calritor.skytransceiver.util.FileLogger;
import com.calritor.skytransceiver.util.MemoryDumpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class PTTBluetoothSPP extends PTTBluetooth {

	public static final String		SPP_SHP_612		= "SHP-612";
	public static final String		SPP_BCP910P		= "BCP910P";
	public static final String		SPP_SCP860		= "SCP860";
	public static final String		SPP_SCP960		= "SCP960";
	public static final String		SPP_SHM612		= "SHM-612";
	public static final String		SPP_BCP910H		= "BCP910H";
	public static final String		SPP_UBIWAVE		= "UBIWAVE";

	/**
	 * Of these name constants, the code below compares a device name only against SPP_SCP960, in
	 * the speaker methods.
	 */
	public static final String[]	SPP_DEVICE_ARRAY= { SPP_SHP_612, SPP_BCP910P, SPP_SCP860, SPP_SCP960, SPP_SHM612, SPP_BCP910H, SPP_UBIWAVE };

	private BluetoothSocket			socket			= null;
	/**
	 * Package-private so MessageReceiver can read it directly. close sets it to null, so a read
	 * after close throws NullPointerException, which the receiver handles as a lost link.
	 */
	InputStream						inputStream		= null;
	private OutputStream			outputStream	= null;

	private volatile Thread			receiveThread	= null;	// 블루투스 거점국 메시지 수신 쓰레드
	/**
	 * Set by interruptReceiveThread and cleared by createReceiveThread. The receiver checks it at
	 * the top of each loop and, when it is set, treats it as a lost link instead of reading.
	 */
	volatile boolean				receiveThreadInterrupted	= false;
	
	/**
	 * Guards close against re-entry, as when the receiver thread calls close while another
	 * thread is already inside it.
	 */
	private volatile boolean		closing			= false;
	private final Object			closeLock		= new Object();
	/**
	 * close clears this to cancel a connect in progress. createAndConnect checks it before each
	 * attempt.
	 */
	private volatile boolean		connecting		= false;

	/**
	 * Sets base-class settings for a classic, non-BLE link.
	 */
	public PTTBluetoothSPP() {
		isBLE = false;
		connectionTimeout = 6000;
		connectionRetryMaxCount = 3;
	}

	/**
	 * Makes up to two blocking attempts and returns a connected socket or null. The first attempt
	 * uses an insecure socket found by SPP_UUID. The fallback calls createRfcommSocket by
	 * reflection on channel 1. Each attempt starts only while connecting is still true, so a close
	 * during the first attempt stops the second.
	 */
	private BluetoothSocket createAndConnect(BluetoothDevice device) {

        Logger.debug(getClass().getSimpleName(),"createAndConnect start device=" + device.getAddress());

        BluetoothSocket bluetoothSocket = null;
        boolean connected = false;
		long startTime = 0;
		String exceptionMsg = "";
		// create
        if (connecting) {
			startTime = System.currentTimeMillis();
			try {
				bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(PTTBluetoothManager.SPP_UUID);
				Logger.debug(getClass().getSimpleName(),"createAndConnect createInsecureRfcommSocketToServiceRecord connect test.");
				bluetoothSocket.connect();
				connected = true;
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(),"createAndConnect createInsecureRfcommSocketToServiceRecord Exception device=" + device, e);
			}
			// exceptionMsg is still empty in this entry, because the first catch does not record
			// the message.
			FileLogger.write("BTConnect","SPP","createAndConnect 1 connected=" + connected,
					"connecting=" + connecting,
					"exceptionMsg=" + exceptionMsg,
					"time=" + (System.currentTimeMillis()-startTime));
		}

		// The fallback runs only if the first attempt failed and no close has cancelled the
		// connect in the meantime.
		if (connecting && !connected) {
			startTime = System.currentTimeMillis();
			// The socket from the failed first attempt is closed before it is replaced, so it does
			// not stay open next to the fallback socket.
			if (bluetoothSocket != null) {
				try {
					bluetoothSocket.close();
				} catch (Exception e) {
				}
				bluetoothSocket = null;
			}
			try {
				// If the platform has no such method, getMethod throws and the catch logs it,
				// leaving the socket null.
				Method method = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				bluetoothSocket = (BluetoothSocket) method.invoke(device, 1);
				Logger.debug(getClass().getSimpleName(),"createAndConnect createRfcommSocket connect test.");
				bluetoothSocket.connect();
				connected = true;
				exceptionMsg = "";
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(),"createAndConnect createRfcommSocket Exception device=" + device, e);
				exceptionMsg = e.getMessage();
			}
			FileLogger.write("BTConnect","SPP","createAndConnect 2 connected=" + connected,
					"connecting=" + connecting,
					"exceptionMsg=" + exceptionMsg,
					"time=" + (System.currentTimeMillis()-startTime));
		}

		// exception or timeout devices
		if (!connected && bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
				bluetoothSocket = null;
			} catch (Exception e) {
			}
		}
        Logger.debug(getClass().getSimpleName(),"createAndConnect end connected=" + connected);
		return bluetoothSocket;
	}

	/**
	 * The bytes are dumped even when there is no stream. A write failure is only logged, so
	 * callers cannot tell whether the frame was sent.
	 */
	private void send(byte[] b) {
        Logger.debug(getClass().getSimpleName(),"send");
        MemoryDumpUtil.dump(b, 0, b.length);

		if (outputStream != null) {
			try {
				outputStream.write(b);
			} catch (IOException e) {
				Logger.error(getClass().getSimpleName(),"send, exception",e);
			}
		}
	}

	/**
	 * Tears down in a fixed order: cancel connecting, stop the receiver, then close input, output
	 * and socket. Returns true only when this call did the teardown, and false if another close
	 * was running or an exception cut it short.
	 */
	final boolean close() {
		boolean b = false;
        Logger.debug(getClass().getSimpleName(),"close() START closing=" + closing + ", connecting=" + connecting);
        boolean doClose;
        // The check and the set happen together under the lock, so exactly one of two overlapping
        // callers goes on. The other returns false at once without waiting for the teardown.
        synchronized (closeLock) {
            doClose = !closing;
            closing = true;
        }
        if (doClose) {

			try {
                Logger.debug(getClass().getSimpleName(),"close() 111");

				// Clearing this first makes an in-progress createAndConnect skip its fallback, and
				// makes connect throw once that call returns.
				connecting = false;
				mDevice = null;

				// Setting the stop flag and dropping receiveThread comes before closing the input
				// stream. The receiver's blocked read then fails, and onLinkLost in that thread
				// sees that it is no longer the current receiver.
				interruptReceiveThread();

                Logger.debug(getClass().getSimpleName(),"close() 222");
                if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
					inputStream = null;
				}

                Logger.debug(getClass().getSimpleName(),"close() 333");
                if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
					outputStream = null;
				}

                Logger.debug(getClass().getSimpleName(),"close() 444");
                if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
					socket = null;
				}
				b = true;
                Logger.debug(getClass().getSimpleName(),"close() 555");
                Logger.debug(getClass().getSimpleName(),"close() 666");
            } catch (Exception e) {
				Logger.error(getClass().getSimpleName(),"close Exception", e);
			} finally {
				// Reset on every path, so the guard only rejects overlapping calls. A later close
				// runs the whole teardown again.
				closing = false;
			}
		}
        Logger.debug(getClass().getSimpleName(),"close() END closing=" + closing + ", result=" + b);
		return b;
	}

	private void interruptReceiveThread(){
        Logger.debug(getClass().getSimpleName(),"interuptReceiveThread() start");
        try{
			// The flag is set even when the thread is not interrupted here, so the receiver still
			// sees the stop on its next loop.
			receiveThreadInterrupted = true;
			// The reference is kept if the thread is already dead or interrupted. The next
			// createReceiveThread replaces it.
			if(receiveThread != null && receiveThread.isInterrupted() == false &&  receiveThread.isAlive() == true){
                Logger.debug(getClass().getSimpleName(),"kill receiveThread");
				receiveThread.interrupt();
                // Dropping the reference is how the old receiver's onLinkLost learns that it is no
                // longer the current thread.
                receiveThread = null;
            }
        }catch(Exception e){
            Logger.error(getClass().getSimpleName(),"interuptReceiveThread Exception",e);
        }
        Logger.debug(getClass().getSimpleName(),"interuptReceiveThread() end");
    }

	/**
	 * Stops any previous receiver before starting one for this device. The stop flag is cleared
	 * before the new thread starts, so the new thread never sees the old stop.
	 */
	private void createReceiveThread(BluetoothDevice bluetoothDevice) {
        Logger.debug(getClass().getSimpleName(),"createReceiveThread() device=" + bluetoothDevice);
        try{
			interruptReceiveThread();
			// The new receiver reads spp.inputStream immediately, so the streams must already be
			// assigned, as connect does before calling this.
			receiveThread = new Thread(new MessageReceiver(this, bluetoothDevice), "Thread_MessageReceiver");
			receiveThreadInterrupted = false;
			receiveThread.start();
        }catch(Exception e){
            Logger.error(getClass().getSimpleName(), "interuptReceiveThread Exception", e);
        }
	}

	@Override
	public void bluetoothSpeakerOff() {
        Logger.debug(getClass().getSimpleName(),"bluetoothSpeakerOff");
		// Sends the idle frame only when the connected device's name equals SPP_SCP960 and
		// Bluetooth SCO audio is on. Otherwise it does nothing.
		if (mDevice != null && mDevice.getName().equals(SPP_SCP960)) {
			if(PTTAudioManager.getInstance().isBluetoothScoOn()){
                sendNotifyPTTIdle();
            }
        }
    }

	@Override
	public void bluetoothSpeakerOn() {
        Logger.debug(getClass().getSimpleName(),"bluetoothSpeakerOn");
		if (mDevice != null && mDevice.getName().equals(SPP_SCP960)) {
			if(PTTAudioManager.getInstance().isBluetoothScoOn()){
                sendNotifyRX();
            }
        }
    }

	@Override
	public synchronized boolean connect(BluetoothDevice bluetoothDevice) {
        Logger.debug(getClass().getSimpleName(),"connect device=" + bluetoothDevice);
        boolean b = false;

		// Tears down any previous link first. The result is ignored: false only means another
		// close was running.
		close();

		// Any discovery in progress is cancelled before connecting, because an active inquiry
		// competes with the connection attempt.
		if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		}

		try {
            Logger.debug(getClass().getSimpleName(),"connect 111 mSocket=" + socket);

			// Set after close, because close clears it. From here on, a close from another thread
			// shows up as connecting == false.
			connecting = true;

			socket = createAndConnect(bluetoothDevice);

            Logger.debug(getClass().getSimpleName(),"connect 111 connecting=" + connecting + ", mSocket=" + socket);
			// close ran during createAndConnect. Throwing routes to close, which closes any
			// socket it returned.
			if (connecting == false) {
				throw new Exception("connecting cancel.");
			}else if (socket == null) {
				b = false;
			} else {
                Logger.debug(getClass().getSimpleName(),"connect 222");
				// Both streams are taken before the receiver thread starts, because that thread
				// reads inputStream as soon as it runs.
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();

				createReceiveThread(bluetoothDevice);

				sendEvent(1/* EVENT_CONNECTED */, bluetoothDevice);

				mDevice = bluetoothDevice;

				b = true;
			}
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "connect Exception device=" + bluetoothDevice, e);
            // Also covers failures from getOutputStream, getInputStream or sendEvent. close
            // releases whatever was already assigned.
            close(); b = false;
		}
		finally {
		    // Cleared on every exit, so isConnecting is true only while a connect call is running.
		    connecting = false;
			FileLogger.write("BTConnect",(bluetoothDevice != null ? bluetoothDevice.getName() : "none"), "result=" + b);
        }
        Logger.debug(getClass().getSimpleName(),"connect end");

		return b;
	}

	@Override
	public boolean disconnect() {
        Logger.debug(getClass().getSimpleName(),"disconnect()");

		// Must run before close, which clears the mDevice and outputStream this call needs.
		bluetoothSpeakerOn();

		// Returns false when another close is already running or the teardown threw.
		boolean b = close();

		return b;
	}

	@Override
	public BluetoothDevice getConnectedDevice() {
        Logger.debug(getClass().getSimpleName(),"getConnectedDevice() mDevice=" + mDevice);
		// Set only at the end of a successful connect. close sets it back to null.
		return mDevice;
	}

	@Override
	public boolean isConnected() {
		// Returns true only while a socket exists and reports that it is connected. close nulls
		// it.
		if (socket != null) {
			return socket.isConnected();
		}
		return false;
	}

	@Override
	public boolean isConnecting() {
		return connecting;
	}

	public void sendNotifyPTTIdle() {
        Logger.debug(getClass().getSimpleName(),"sendNotifyPTTIdle");
		// Both notify frames share their first three bytes and last three bytes with each other.
		// They differ only in byte 3 (0x07 here, 0x03 in sendNotifyRX). Nothing is written when
		// there is no output stream.
		byte[] packet = new byte[7];
		packet[0] = 0x3C;
		packet[1] = 0x02;
		packet[2] = 0x00;
		packet[3] = 0x07;
		packet[4] = 0x00;
		packet[5] = 0x00;
		packet[6] = 0x3E;
		if (outputStream != null) {
			send(packet);
		}
	}

	public void sendNotifyRX() {
        Logger.debug(getClass().getSimpleName(),"sendNotifyRX");
		byte[] packet = new byte[7];
		packet[0] = 0x3C;
		packet[1] = 0x02;
		packet[2] = 0x00;
		packet[3] = 0x03;
		packet[4] = 0x00;
		packet[5] = 0x00;
		packet[6] = 0x3E;
		if (outputStream != null) {
			send(packet);
		}
	}

	/**
	 * Static, so it reaches the connection only through spp, reading its fields directly. It keeps
	 * the device so that every event it reports names the link it was started for.
	 */
	static class MessageReceiver implements Runnable {
		final PTTBluetoothSPP spp;
		BluetoothDevice bluetoothDevice = null;

		MessageReceiver(PTTBluetoothSPP spp, BluetoothDevice bluetoothDevice){
			this.spp = spp;
			this.bluetoothDevice = bluetoothDevice;
		}

		@Override
		public void run() {
			Logger.debug(getClass().getSimpleName(), "MessageReceiver run START bluetoothDevice=" + bluetoothDevice);
			// Each read is handled as one message, parsed from buffer[0]. Up to 128 bytes are
			// taken per read.
			byte[] buffer = new byte[128];
			int bytes = 0;
			// The loop ends when this thread is interrupted, or through the breaks after a
			// failure.
			while (true && Thread.currentThread().isInterrupted() == false) {
				Logger.debug(getClass().getSimpleName(), "MessageReceiver run receiveThreadInterrupted=" + spp.receiveThreadInterrupted);
				try {
					if (spp.receiveThreadInterrupted == false) {
						bytes = spp.inputStream.read(buffer);// 메시지 한번 받기. (블로킹됨)
						Logger.debug(getClass().getSimpleName(), "MessageReceiver run bytes=" + bytes);
						// An end of stream (-1) becomes an IOException, so it takes the same
						// lost-link path as a failed read.
						if (bytes < 0) {
							throw new IOException("end of stream");
						}

						MemoryDumpUtil.dump(buffer, 0, bytes);

						// The checks below are separate ifs, not else-ifs, so every pattern is
						// tested against bytes 1 to 3 of each 0x3C frame.
						if (buffer[0] == 0x3C) {        //스크램블 packet 이면 ...

							// The reply keeps byte 3 of the request, sets byte 1 to 0x01 and is
							// written back at once.
							if (buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 1) {        // IDLE TEST
								byte[] replyPacket = new byte[7];
								replyPacket[0] = 0x3C;
								replyPacket[1] = 0x01;
								replyPacket[2] = 0x00;
								replyPacket[3] = 0x01;
								replyPacket[4] = 0x00;
								replyPacket[5] = (byte) 200;
								replyPacket[6] = 0x3E;

								spp.send(replyPacket);
							}

							if (buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 2) {        // RX D/R TEST
								byte[] replyPacket = new byte[7];
								replyPacket[0] = 0x3C;
								replyPacket[1] = 0x01;
								replyPacket[2] = 0x00;
								replyPacket[3] = 0x02;
								replyPacket[4] = 0x00;
								replyPacket[5] = (byte) 200;
								replyPacket[6] = 0x3E;

								spp.sendEvent(10, bluetoothDevice);
							}

							if (buffer[1] == 0x02 && buffer[2] == 0 && buffer[3] == 0) {

							}

							if (buffer[1] == 0x02 && buffer[2] == 0 && buffer[3] == 0) {

							}

							if (buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 6) {        //STATUS REQUEST
								byte[] replyPacket = new byte[7];
								replyPacket[0] = 0x3C;
								replyPacket[1] = 0x01;
								replyPacket[2] = 0x00;
								replyPacket[3] = 0x06;
								replyPacket[4] = 0x01;
								replyPacket[5] = (byte) 0x90;
								replyPacket[6] = 0x3E;

								spp.send(replyPacket);
							}

							// With byte 1 = 0x02 and byte 3 = 7, event 11 is reported. No reply is
							// sent.
							if (buffer[1] == 0x02 && buffer[2] == 0 && buffer[3] == 7) {
								spp.sendEvent(11, bluetoothDevice);
							}

							if (buffer[1] == 0x02 && buffer[2] == 0 && buffer[3] == 8) {

							}

						} else if (bytes == 6) {    // "+PTT=P", "+PTT=R"
							String ptt = new String(buffer, 0, bytes);
							if (ptt.equals("+PTT=P")) {
								spp.sendEvent(10, bluetoothDevice);
							} else if (ptt.equals("+PTT=R")) {
								spp.sendEvent(11, bluetoothDevice);
							}
						} else if (bytes == 7) {    // 0x01 0xCD 0xFF 0xCD 0x01 0x01 0x01, 0x01 0xCD 0xFF 0xCD 0x01 0x00 0x01
							// Bytes 0 to 4 must match this fixed prefix. Byte 5 then chooses the
							// event: 1 gives 10 and 0 gives 11. Byte 6 is not checked.
							if (buffer[0] == 1 && buffer[1] == (byte) 0xCD && buffer[2] == (byte) 0xFF
									&& buffer[3] == (byte) 0xCD && buffer[4] == (byte) 1) {
								if (buffer[5] == 1) {
									spp.sendEvent(10, bluetoothDevice);
								} else if (buffer[5] == 0) {
									spp.sendEvent(11, bluetoothDevice);
								}
							}
						}
					} else {
						// A set stop flag is handled like a lost link, without attempting a read.
						onLinkLost();
					}
				} catch (IOException e) {
					// A read fails when close closes the stream or the link drops. The current
					// receiver closes the link and reports event 2; an older one only reports it
					// when no newer link exists. Either way, end the thread.
					Logger.error(getClass().getSimpleName(), "MessageReceiver IOException bluetoothDevice=" + bluetoothDevice, e);
					onLinkLost();

					break;
				} catch (Exception e) {
					Logger.error(getClass().getSimpleName(), "MessageReceiver Exception bluetoothDevice=" + bluetoothDevice, e);
					onLinkLost();

					break;
				}
			}
			bluetoothDevice = null;
			Logger.debug(getClass().getSimpleName(), "MessageReceiver run END bluetoothDevice=" + bluetoothDevice);
		}

		/**
		 * Two cases reach here. If this is still the current receiver, the loss came from the link
		 * itself, so it closes and reports event 2. An older receiver reports event 2 only when
		 * close has dropped receiveThread and no connect is running. For example, after disconnect
		 * the read fails, receiveThread is null and connecting is false, so event 2 is sent once.
		 * If a new connect or receiver already exists, it stays silent.
		 */
		private void onLinkLost() {
			if (spp.receiveThread == Thread.currentThread()) {
				spp.close();
				spp.sendEvent(2, bluetoothDevice);
			} else if (!spp.connecting && spp.receiveThread == null) {
				spp.sendEvent(2, bluetoothDevice);
			}
		}
	}
}
