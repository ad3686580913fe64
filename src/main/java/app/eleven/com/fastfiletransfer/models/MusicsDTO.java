package app.eleven.com.fastfiletransfer.models;

import java.util.List;

public class MusicsDTO extends BaseDTO {
    private List<MusicDTO> children;

    public void setChildren(List<MusicDTO> children) {
        this.children = children;
    }
}
