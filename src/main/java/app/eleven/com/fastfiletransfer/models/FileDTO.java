package app.eleven.com.fastfiletransfer.models;

import java.util.ArrayList;
import java.util.List;

public class FileDTO extends BaseDTO {
    private String name;
    private String path;
    private String absoultePath;
    private boolean folder;
    private String rootPath;
    private List<FileDTO> children = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAbsoultePath() {
        return absoultePath;
    }

    public void setAbsoultePath(String absoultePath) {
        this.absoultePath = absoultePath;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public List<FileDTO> getChildren() {
        return children;
    }
}
