package unnamed;

/**
 * A playback session the service releases when it stops (NeutronMPService.playbackSession).
 */
public interface PlaybackSession {
	void release();
}
