package app.eleven.com.fastfiletransfer.models;

public class DownloadImageInfoDTO {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
