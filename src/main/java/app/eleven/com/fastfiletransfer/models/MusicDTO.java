package app.eleven.com.fastfiletransfer.models;

public class MusicDTO extends FileDTO {
    private int id;
    private long duration;
    private String artist;

    public void setId(int id) {
        this.id = id;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
