package app.eleven.com.fastfiletransfer.models;

import java.util.List;

public class ImageFolderDTO {
    private String folderName;
    private String absoultePath;
    private List<String> imageIds;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setAbsoultePath(String absoultePath) {
        this.absoultePath = absoultePath;
    }

    public List<String> getImageIds() {
        return imageIds;
    }

    public void setImageIds(List<String> imageIds) {
        this.imageIds = imageIds;
    }
}
