package app.eleven.com.fastfiletransfer.models;

public class VideoDTO extends FileDTO {
    private int id;
    private long duration;

    public void setId(int id) {
        this.id = id;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
