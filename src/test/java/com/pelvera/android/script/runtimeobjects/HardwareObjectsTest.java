package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.pelvera.android.nfc.XoneNFCDriverActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The objects that talk to devices (Bluetooth serial port, NFC tags, the speech
 * recognizer and SMS), against Robolectric's stand-ins for them.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareObjectsTest {

	/** Robolectric's Bluetooth socket, remembering the last one connected so the test can talk back. */
	@Implements(BluetoothSocket.class)
	public static class RecordingBluetoothSocket extends ShadowBluetoothSocket {
		static volatile RecordingBluetoothSocket s_last;

		@Implementation
		@Override
		protected void connect() throws IOException {
			super.connect();
			s_last = this;
		}
	}

	@Test
	@Config(shadows = RecordingBluetoothSocket.class)
	public void bluetoothSerialPortWritesAndReadsThroughTheSocket() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set bt = CreateObject(\"BluetoothSerialPort\")\n"
				+ "bt.Connect \"00:11:22:AA:BB:CC\"\n"
				+ "bt.Write \"PRINT 1\"\n"
				+ "this(\"RESULT\") = bt.Read(2)\n"
				+ "bt.Disconnect\n");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		RecordingBluetoothSocket.s_last = null;
		final byte[] written = new byte[7];
		final boolean[] answered = { false };

		boolean bOk = s.runInBackground(20000, new Runnable() {
			@Override
			public void run() {
				RecordingBluetoothSocket socket = RecordingBluetoothSocket.s_last;
				try {
					// the device reads the command, then answers
					if (socket != null && !answered[0] && socket.getOutputStreamSink().available() >= written.length) {
						socket.getOutputStreamSink().read(written);
						socket.getInputStreamFeeder().write("OK".getBytes(StandardCharsets.US_ASCII));
						socket.getInputStreamFeeder().flush();
						answered[0] = true;
					}
				} catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		});

		assertEquals(s.error(), true, bOk);
		assertEquals("PRINT 1", new String(written, StandardCharsets.US_ASCII));
		assertEquals("OK", s.field("RESULT"));
	}

	/**
	 * Robolectric's tag technology connects only a flag of its own; this one also connects the
	 * tag as the platform does, so reads and writes reach the card.
	 */
	@Implements(className = "android.nfc.tech.BasicTagTechnology")
	public static class ConnectingTagTechnology extends ShadowBasicTagTechnology {
		@RealObject
		Object m_real;

		@Implementation
		@Override
		protected void connect() throws IOException {
			super.connect();
			Shadow.directlyOn(m_real, "android.nfc.tech.BasicTagTechnology", "connect");
		}
	}

	@Test
	@Config(shadows = ConnectingTagTechnology.class)
	public void nfcWritesATagAndReadsItBack() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set n = CreateObject(\"XOneNFC\")\n"
				+ "b = Array(\"1(0,1)\")\n"
				+ "d = Array(\"HELLO FROM A SCRIPT\")\n"
				+ "n.WriteMiFareClassicAsync b, d, \"run1\"\n",
				"this(\"RESULT\") = \"written[\" & Param1 & \"] \" & Param2\n",
				"Set n = CreateObject(\"XOneNFC\")\n"
				+ "b = Array(\"1(0,1)\")\n"
				+ "n.ReadMiFareClassicAsync b, \"run3\"\n",
				"this(\"TEXT\") = \"read[\" & Param1 & \"] \" & Param3(0)\n");
		s.openEditView();
		FakeMifareClassic card = new FakeMifareClassic();

		s.mustRun(0);
		Robolectric.buildActivity(XoneNFCDriverActivity.class, card.discovered()).setup();

		assertEquals("written[] 04A1B2C3", s.awaitField("RESULT", 10000));
		// sector 1 starts at block 4; the text is cut into blocks of 16 bytes, padded with zeros
		assertEquals("HELLO FROM A SCR", new String(card.block(4), StandardCharsets.US_ASCII));
		assertEquals("IPT", new String(card.block(5), 0, 3, StandardCharsets.US_ASCII));
		assertEquals(0, card.block(5)[3]);

		s.mustRun(2);
		Robolectric.buildActivity(XoneNFCDriverActivity.class, card.discovered()).setup();

		assertEquals("read[] HELLO FROM A SCRIPT", s.awaitField("TEXT", 10000));
	}

	@Test
	public void speechRecognitionPutsWhatWasSaidIntoTheField() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript", "ui.RecognizeSpeech this, \"TEXT\"\n");

		s.mustRun(0);
		// the recognizer starts listening on the main thread
		shadowOf(Looper.getMainLooper()).idle();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotNull(recognizer);
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("buenos dias", "buenas")));
		shadowOf(recognizer).triggerOnResults(results);

		assertEquals("buenos dias", s.field("TEXT"));
	}

	@Test
	public void smsIsSentThroughTheSmsManager() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript", "this(\"RESULT\") = ui.SendSMS(\"600111222\", \"Pedido listo\")\n");

		s.mustRun(0);

		assertEquals("1", String.valueOf(s.field("RESULT")));
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("600111222", sms.getDestinationAddress());
		assertEquals("Pedido listo", sms.getText());
	}

	/**
	 * A MIFARE Classic 1K card behind the NFC service interface: it answers authentication with
	 * any key and keeps the blocks written to it.
	 */
	static class FakeMifareClassic implements INfcTag {
		private final byte[] m_id = { 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 };
		private final byte[][] m_blocks = new byte[64][16];

		byte[] block(int n) {
			return m_blocks[n];
		}

		/** A tag intent as the NFC service sends it, with a new Tag each time. */
		Intent discovered() {
			Bundle nfcA = new Bundle();
			nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x08);
			nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x04, 0x00 });
			Tag tag = new Tag(m_id, new int[] { android.nfc.tech.TagTechnology.NFC_A, android.nfc.tech.TagTechnology.MIFARE_CLASSIC },
					new Bundle[] { nfcA, new Bundle() }, 1, 1L, this);
			Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
			intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
			return intent;
		}

		@Override
		public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
			int nCmd = data[0] & 0xff;
			if (nCmd == 0x30)
				return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, m_blocks[data[1]].clone());
			if (nCmd == 0xA0)
				m_blocks[data[1]] = Arrays.copyOfRange(data, 2, 18);
			return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
		}

		@Override public int connect(int handle, int tech) { return 0; }
		@Override public int reconnect(int handle) { return 0; }
		@Override public int[] getTechList(int handle) { return null; }
		@Override public boolean isNdef(int handle) { return false; }
		@Override public boolean isPresent(int handle) { return true; }
		@Override public NdefMessage ndefRead(int handle) { return null; }
		@Override public int ndefWrite(int handle, NdefMessage msg) { return -1; }
		@Override public int ndefMakeReadOnly(int handle) { return -1; }
		@Override public boolean ndefIsWritable(int handle) { return false; }
		@Override public int formatNdef(int handle, byte[] key) { return -1; }
		@Override public Tag rediscover(int handle) { return null; }
		@Override public int setTimeout(int tech, int timeout) { return 0; }
		@Override public int getTimeout(int tech) { return 0; }
		@Override public void resetTimeouts() { }
		@Override public boolean canMakeReadOnly(int ndefType) { return false; }
		@Override public int getMaxTransceiveLength(int tech) { return 253; }
		@Override public boolean getExtendedLengthApdusSupported() { return false; }
		@Override public boolean isTagUpToDate(long cookie) { return true; }
		@Override public IBinder asBinder() { return null; }
	}
}
