package net.selnezo.websocket;

/**
 * Interface for assembling frames
 * @see Framedata
 */
public interface FrameBuilder extends Framedata {

	/**
	 * Sets whether the payload is sent masked.
	 */
	void setTransferemasked( boolean transferemasked );
	
	void setFin( boolean fin );
		
	void setOptcode( Opcode optcode );

	/**
	 * Set the payload for this frame
	 */
	void setPayload( byte[] payload );
}
