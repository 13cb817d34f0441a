/*
 * Mutable bean for one playback's metadata, position and status flags, with getters and setters
 * over public fields. The status flags are independent booleans, and nothing here checks them
 * against each other.
 */
package it.welrodex.hiwifi.other;

import java.net.URI;

public class PlaybackState{

    public String title = "";
    /**
     * Has no accessor methods, so read and write it through the public field.
     */
    public String artist = "";
    public String album = "";
    public URI uri = null;
    /**
     * Position is an int while duration is a long, so comparing them widens the position.
     */
    public int position = 0;
    /**
     * Starts at 3, not 0, until setDuration is called.
     */
    public long duration = 3;
    public boolean playing = false;
    public boolean paused = false;
    public boolean buffering = false;
    public boolean ready = false;
    public boolean seeking = false;
    public boolean prepared = false;
    public boolean failed = false;
    public boolean finished = false;
    public boolean looping = false;
    public boolean muted = false;
    /**
     * Null means no error message has been set.
     */
    public String errorMessage = null;
    /**
     * setEnabled takes a primitive, but getEnabled returns a Boolean autoboxed from this field, so
     * it is never null.
     */
    public boolean enabled = false;
    public int coverResId = 0;

    public void setEnabled(boolean b){enabled=b;}
    public String getTitle(){return title;}
    public void setTitle(String s){title=s;}
    public String getAlbum(){return album;}
    public void setAlbum(String s){album=s;}
    public URI getUri(){return uri;}
    public void setUri(URI u){uri=u;}
    public int getPosition(){return position;}
    public void setPosition(int i){position=i;}
    public long getDuration(){return duration;}
    public void setDuration(long l){duration=l;}
    public boolean getPlaying(){return playing;}
    public void setPlaying(boolean b){playing=b;}
    public boolean getPaused(){return paused;}
    public void setPaused(boolean b){paused=b;}
    public boolean getBuffering(){return buffering;}
    public void setBuffering(boolean b){buffering=b;}
    public boolean getSeeking(){return seeking;}
    public void setSeeking(boolean b){seeking=b;}
    public boolean getPrepared(){return prepared;}
    public void setPrepared(boolean b){prepared=b;}
    public boolean getFailed(){return failed;}
    public void setFailed(boolean b){failed=b;}
    public boolean getFinished(){return finished;}
    public void setFinished(boolean b){finished=b;}
    public boolean getLooping(){return looping;}
    public void setLooping(boolean b){looping=b;}
    public boolean getMuted(){return muted;}
    public void setMuted(boolean b){muted=b;}
    public String getErrorMessage(){return errorMessage;}
    public void setErrorMessage(String s){errorMessage=s;}
    public Boolean getEnabled(){return enabled;}
    public int getCoverResId(){return coverResId;}
    public void setCoverResId(int i){coverResId=i;}
}
