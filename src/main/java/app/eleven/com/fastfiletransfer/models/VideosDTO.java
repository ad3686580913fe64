package app.eleven.com.fastfiletransfer.models;

import java.util.List;

public class VideosDTO extends FileDTO {
    private List<VideoDTO> videoList;

    public List<VideoDTO> getVideoList() {
        return videoList;
    }

    public void setVideoList(List<VideoDTO> videoList) {
        this.videoList = videoList;
    }
}
