/*
 * Stand-in for the handset's MIDI player, found on the emulator's classpath before
 * MicroEmulator's own. That one closes itself at the end of the media, so a MIDlet that starts
 * it again on END_OF_MEDIA, as the handset allows, meets a closed sequencer. This one stops at
 * the end of the media, and its next start plays the media again from the beginning.
 */
package javax.microedition.media;

import java.io.InputStream;
import java.util.Vector;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

import org.microemu.MIDletBridge;

class MidiAudioPlayer implements Player, MetaEventListener {
	private Sequencer sequencer;
	private int state = UNREALIZED;
	private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

	/** Called by Manager.createPlayer. */
	public boolean open(InputStream stream, String type) {
		try {
			sequencer = MidiSystem.getSequencer();
			sequencer.open();
			sequencer.setSequence(MidiSystem.getSequence(stream));
			sequencer.addMetaEventListener(this);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void meta(MetaMessage event) {
		// 47 is the end of the track
		if (event.getType() != 47 || state != STARTED)
			return;
		for (int i = 0; i < 100 && sequencer.isRunning(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		state = PREFETCHED;
		for (int i = 0; i < listeners.size(); i++)
			listeners.elementAt(i).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
	}

	public void realize() {
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public void prefetch() {
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public void start() throws MediaException {
		if (state == CLOSED)
			throw new IllegalStateException("closed");
		if (sequencer == null)
			throw new MediaException("no MIDI sequencer");
		if (sequencer.getTickPosition() >= sequencer.getTickLength())
			sequencer.setTickPosition(0);
		sequencer.start();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) {
			sequencer.stop();
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		stop();
	}

	public void close() {
		if (state == CLOSED)
			return;
		MIDletBridge.removeMediaPlayer(this);
		if (sequencer != null)
			sequencer.close();
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		sequencer.setMicrosecondPosition(now);
		return now;
	}

	public long getMediaTime() {
		return sequencer == null ? TIME_UNKNOWN : sequencer.getMicrosecondPosition();
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return sequencer == null ? TIME_UNKNOWN : sequencer.getMicrosecondLength();
	}

	public String getContentType() {
		return "audio/midi";
	}

	public void setLoopCount(int count) {
		sequencer.setLoopCount(count == -1 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public Control getControl(String controlType) {
		return null;
	}
}
