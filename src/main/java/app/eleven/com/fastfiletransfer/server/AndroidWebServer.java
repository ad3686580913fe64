/*
 * Runs an HTTP server on NanoHTTPD that lets a browser on the same network browse and transfer the
 * device's images, videos, music and external-storage files. serve() matches the request path
 * against fixed routes and hands off to one handler per route. Each handler either returns JSON
 * built from the DTO classes with Gson, or streams bytes: asset files, PNG thumbnails, raw file
 * contents or ZIP archives. Multi-item downloads take two requests: a POST stores the wanted list
 * in a map under a new random id, and a GET with that id starts a thread that writes a ZIP into a
 * pipe feeding the response. Uploads are copied from NanoHTTPD's temp file into the app folder or
 * a caller-given folder, after both paths pass isInsideDir checks against external storage.
 */
package app.eleven.com.fastfiletransfer.server;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import app.eleven.com.fastfiletransfer.io.FastPipedInputStream;
import app.eleven.com.fastfiletransfer.io.FastPipedOutputStream;
import app.eleven.com.fastfiletransfer.models.BaseDTO;
import app.eleven.com.fastfiletransfer.models.DownloadImageInfoDTO;
import app.eleven.com.fastfiletransfer.models.FileDTO;
import app.eleven.com.fastfiletransfer.models.ImageFolderDTO;
import app.eleven.com.fastfiletransfer.models.ImageFoldersDTO;
import app.eleven.com.fastfiletransfer.models.ImagesDTO;
import app.eleven.com.fastfiletransfer.models.MusicDTO;
import app.eleven.com.fastfiletransfer.models.MusicsDTO;
import app.eleven.com.fastfiletransfer.models.VideoDTO;
import app.eleven.com.fastfiletransfer.models.VideosDTO;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler is called from serve() on NanoHTTPD's request thread. The three download maps and
 * the two "current download" fields are plain instance state shared by all requests and by the ZIP
 * writer threads.
 */
public class AndroidWebServer extends NanoHTTPD {

    private static final String TAG = AndroidWebServer.class.getSimpleName();
    /**
     * Group 2 captures the charset value after optional spaces, tabs and quotes, stopping before a
     * quote or semicolon; for "text/plain; charset=UTF-8" it yields "UTF-8".
     */
    private static final String CHARSET_REGEX = "[ |\t]*(charset)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?";
    private static final Pattern CHARSET_PATTERN = Pattern.compile(CHARSET_REGEX, Pattern.CASE_INSENSITIVE);
    /**
     * Same shape as the charset pattern; for "multipart/form-data; boundary=xyz" group 2 is "xyz".
     */
    private static final String BOUNDARY_REGEX = "[ |\t]*(boundary)[ |\t]*=[ |\t]*['|\"]?([^\"^'^;]*)['|\"]?";
    private static final Pattern BOUNDARY_PATTERN = Pattern.compile(BOUNDARY_REGEX, Pattern.CASE_INSENSITIVE);
    /**
     * Set only by the port constructor, and used for content-resolver queries, asset access and
     * the media-scanner broadcast.
     */
    private Context mContext;
    private Gson mGson;
    /**
     * Optional callback told about each stored upload; null means nobody is notified.
     */
    private ServerListener mServerListener;
    /**
     * Maps a download id to the image ids from a /images/download POST; the GET's writer thread
     * removes the entry once its archive is closed.
     */
    private Map<String, ImagesDTO> mDownloadImageMap = new HashMap<>();
    /**
     * Maps a download id to the folder names from a /images/folder/download POST; removed by the
     * writer thread after the archive is written.
     */
    private Map<String, List<String>> mDownloadFolder = new HashMap<>();
    /**
     * Maps a download id to the file paths from a /file/download POST; the GET reads the entry
     * without removing it, so the same id can be downloaded more than once.
     */
    private Map<String, List<String>> mDownloadPaths = new HashMap<>();
    /**
     * Default upload destination; createAppDir sets it to a path that ends with "/".
     */
    private String mAppDirPath;
    private String mCurrentDownBasePath;
    /**
     * Set by each /file/download POST and read by addFileToZip while archives are being built;
     * because there is one field for all requests, a later POST changes the filtering for any
     * archive still being written.
     */
    private String mDownloadFileType;
    /**
     * Returns group 2 of the first match of the given pattern, or defaultValue when the header is
     * null or nothing matches.
     */
    private String getAttributeFromContentHeader(String contentTypeHeader, Pattern pattern, String defaultValue) {
        String returnValue = defaultValue;
        if (contentTypeHeader != null) {
            Matcher matcher = pattern.matcher(contentTypeHeader);
            if (matcher.find()) {
                returnValue = matcher.group(2);
            }
        }

        return returnValue;
    }

    /**
     * createAppDir runs here, so mAppDirPath is set before any upload can reach fileupload.
     */
    public AndroidWebServer(int port, Context context) {
        super(port);
        this.mContext = context;
        this.mGson = new Gson();
        createAppDir();
    }

    /**
     * Leaves mContext, mGson and mAppDirPath unset, so every handler that queries media, reads
     * assets, serializes JSON or stores uploads needs the port constructor instead.
     */
    public AndroidWebServer(String host, int port) {
        super(host, port);
    }

    /**
     * The do/while(false) block lets each matched route break out with its response. A route whose
     * required parameter is missing does not break, so it falls through to the 404 at the end, and
     * so does "/" when the index asset cannot be opened.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();

        // uri 就是url除去域名，后面的url部分

        Map<String, String> params = session.getParms();

        Log.d(TAG, "URI " + uri);
        Log.d(TAG, "Method " + method);
        Log.d(TAG, "Params ");
        for (String k : params.keySet()) {
            Log.d(TAG, k + " " + params.get(k));
        }
        Log.d(TAG, "End Params");

        Response response = null;

        // Static assets are tried first: any GET whose path starts with "/static" is answered from
        // the app assets before the route list is checked.
        do {
            // 处理静态文件请求
            response = staticFile("/static", session);
            // A null result means the path was not under /static, the method was not GET, or the
            // asset was missing; routing then continues and normally ends in 404.
            if (response != null) {
                break;
            }

            // 处理首页
            if (uri.equals("/")) {
                // Asset paths are relative to the assets root, so no leading slash.
                response = staticFile("static/index.html");
                if (response != null)
                    break;
            } else if (uri.equals("/images/list")) {
                // 获取图片列表
                response = listImages(session);
                break;
            } else if (uri.equals("/images/thumbnail")) {
                // 获取图片的缩略图
                if (params.get("id") != null) {
                    // parseInt throws NumberFormatException for a non-numeric id, and nothing here
                    // catches it.
                    response = getThumbnailImage(Integer.parseInt(params.get("id")));
                    break;
                } else if (params.get("path") != null) {
                    response = getThumbnailImageByPath(params.get("path"));
                    break;
                }
            } else if (uri.equals("/images/fullimage")) {
                // 获取完整图片
                if (params.get("id") != null) {
                    // Passes the whole parameter map so getFullImage can see the optional download
                    // flag.
                    response = getFullImage(Integer.parseInt(params.get("id")), params);
                    break;
                }
            } else if (uri.equals("/images/download")) {
                // 下载图片
                response = downloadImages(session);
                break;
            } else if (uri.equals("/fileupload")) {
                // 上传文件
                response = fileupload(session);
                break;
            } else if (uri.equals("/images/folders")) {
                // 获取图像文件夹列表
                response = getImageFolders();
                break;
            } else if (uri.equals("/images/folder/download")) {
                // 下载图像文件夹
                response = downloadImageFolder(session);
                break;
            } else if (uri.equals("/path")) {
                // 获取指定路径的文件列表
                response = getAllFileFromPath(session);
                break;
            } else if (uri.equals("/file")) {
                // 获取指定文件
                response = getFile(session);
                break;
            } else if (uri.equals("/file/download")) {
                // 下载指定文件
                response = downloadFile(session);
                break;
            } else if (uri.equals("/videos")) {
                // 获取视频列表
                response = getVideoList(session);
                break;
            } else if (uri.equals("/video/thumbnail")) {
                // 获取视频缩略图
                response = getVideoThumbnail(session);
                break;
            } else if (uri.equals("/video/folders")) {
                // 获取视频文件夹列表
                response = getVideoFolders(session);
                break;
            } else if (uri.equals("/musics")) {
                // 获取音乐列表
                response = getMusicListResponse(session);
                break;
            } else if (uri.equals("/heartbeat")) {
                // 心跳接口
                response = getHeartBeatResponse(session);
                break;
            }

            // Reached for unknown paths and for known paths whose branch did not produce a
            // response.
            response = getNotFoundResponse();
        } while (false);

        return response;
    }

    protected Response getNotFoundResponse() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Error 404, file not found.");
    }

    /**
     * Always status 200; handlers report failures inside the body as code -1 with a message, not
     * through the HTTP status.
     */
    protected Response getJsonResponse(BaseDTO rsp) {
        return newFixedLengthResponse(Response.Status.OK,
            mimeTypes().get("json"), mGson.toJson(rsp)
        );
    }

    /**
     * The body is a BaseDTO with code 0 only, letting the client confirm the server is still
     * running.
     */
    protected Response getHeartBeatResponse(IHTTPSession session) {
        BaseDTO rsp = new BaseDTO();
        rsp.setCode(0);
        return newFixedLengthResponse(Response.Status.OK,
                mimeTypes().get("json"), mGson.toJson(rsp)
        );
    }

    /**
     * Queries every column of the external audio table, newest first, and maps each row to a
     * MusicDTO. The column indexes are looked up by name, which works because a null projection
     * returns all columns. The result is an empty list when the cursor is null or has no rows, and
     * the cursor is closed in both cases.
     */
    protected List<MusicDTO> getMusicList() {
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        // 参数
        String[] projection = null;
        String selection = "";
        String[] selectionArgs = null;

        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED + " desc"
        );

        /*
        projection：想要返回的列，若为空，则返回所有列
        selection：过滤语句，若为空，则可能会返回过多
        selectionArguments：如果你在前面的selection参数中包含有"?"占位符，此数组回顺序替换"?"占位符
        sortOrder：排列语句，返回每一行记录的顺序
        */

        List<MusicDTO> list = new ArrayList<MusicDTO>();
        // moveToFirst returns false on an empty result, so the do/while body runs only when there
        // is at least one row.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MusicDTO musicDTO = new MusicDTO();
                musicDTO.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
                musicDTO.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                musicDTO.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                musicDTO.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                musicDTO.setAbsoultePath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));

                // Marks each track as a file so it fits the same file/folder shape the client uses
                // for directory listings.
                musicDTO.setFolder(false);
                list.add(musicDTO);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Only the unfiltered list is supported: any "path" parameter gives 404. With no tracks it
     * returns code -1 and a message instead of an empty list.
     */
    protected Response getMusicListResponse(IHTTPSession session) {
        Response response;
        do {
            Map<String, String> params = session.getParms();
            String path = params.get("path");

            if (path == null) {
                List<MusicDTO> list = getMusicList();

                if (list.size() == 0) {
                    BaseDTO rsp = new BaseDTO();
                    rsp.setCode(-1);
                    rsp.setMessage("没有音乐");
                    response = newFixedLengthResponse(Response.Status.OK,
                            mimeTypes().get("json"), mGson.toJson(rsp)
                    );
                    break;
                }

                MusicsDTO musics = new MusicsDTO();
                musics.setChildren(list);
                String strRsp = mGson.toJson(musics);
                Log.d(TAG, strRsp);
                response = newFixedLengthResponse(Response.Status.OK,
                        mimeTypes().get("json"), strRsp
                );
                break;
            } else {
                response = getNotFoundResponse();
            }
        } while (false);

        return response;
    }

    /**
     * Builds a two-level tree: an unnamed root whose children are the parent directories of all
     * videos, each holding its VideoDTOs. Videos arrive newest first, so folders appear in the
     * order of their newest video. For example, /sdcard/DCIM/a.mp4 and /sdcard/DCIM/b.mp4 yield
     * one "DCIM" folder with two children. A video whose path has no parent directory is left out.
     */
    protected Response getVideoFolders(IHTTPSession session) {
        File externalDir = Environment.getExternalStorageDirectory();

        VideosDTO videos = getVideos();

        FileDTO rootDirDTO = new FileDTO();

        for (VideoDTO video : videos.getVideoList()) {
            File file = new File(video.getAbsoultePath());
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                FileDTO currentDirDTO = null;

                // Linear search by absolute path over the folders found so far, so the cost grows
                // with videos times folders.
                for (FileDTO fileDTO : rootDirDTO.getChildren()) {
                    if (fileDTO.getAbsoultePath().equals(parentFile.getAbsolutePath())) {
                        currentDirDTO = fileDTO;
                        break;
                    }
                }

                if (currentDirDTO == null) {
                    currentDirDTO = new FileDTO();
                    currentDirDTO.setName(parentFile.getName());
                    currentDirDTO.setAbsoultePath(parentFile.getAbsolutePath());
                    currentDirDTO.setFolder(true);
                    // Unlike getAllFileFromPath, path here is the full parent path rather than the
                    // part after the storage root.
                    currentDirDTO.setRootPath(externalDir.getAbsolutePath());
                    currentDirDTO.setPath(parentFile.getPath());

                    rootDirDTO.getChildren().add(currentDirDTO);
                }

                currentDirDTO.getChildren().add(video);
            }
        }

        String json = mGson.toJson(rootDirDTO);

        return newFixedLengthResponse(Response.Status.OK,
                mimeTypes().get("json"), json
        );
    }

    /**
     * Expects a numeric "id"; a missing or non-numeric one makes Long.parseLong throw. The system
     * thumbnail is scaled to 150 pixels wide, cropped to a centered square and PNG-encoded in
     * memory before streaming. The long Cache-Control lets browsers reuse the image because the
     * thumbnail for a given id is served the same way each time.
     */
    protected Response getVideoThumbnail(IHTTPSession session) {
        Map<String, String> params = session.getParms();

        String videoId = params.get("id");

        Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), Long.parseLong(videoId), MediaStore.Video.Thumbnails.MINI_KIND, null);
        bm = getScaledBitmap(bm, 150);
        bm = cropCenter(bm);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 80.
        bm.compress(Bitmap.CompressFormat.PNG, 80, byteOutput);
        InputStream inputStream = new ByteArrayInputStream(byteOutput.toByteArray());

        Response response;
        response = newChunkedResponse(Response.Status.OK,
                mimeTypes().get("png"), inputStream
        );

        response.addHeader("Cache-Control", "max-age=290304000, public");
        return response;
    }

    /**
     * Same query pattern as getMusicList, but on the external video table. The Audio DATE_ADDED
     * constant names the date_added column that all media tables share, so the sort is newest
     * first. An empty VideosDTO list results when nothing is found.
     */
    protected VideosDTO getVideos() {
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        // 参数
        String[] projection = null;
        String selection = "";
        String[] selectionArgs = null;

        cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED + " desc"
        );

        /*
        projection：想要返回的列，若为空，则返回所有列
        selection：过滤语句，若为空，则可能会返回过多
        selectionArguments：如果你在前面的selection参数中包含有"?"占位符，此数组回顺序替换"?"占位符
        sortOrder：排列语句，返回每一行记录的顺序
        */

        List<VideoDTO> list = new ArrayList<VideoDTO>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                VideoDTO videoDTO = new VideoDTO();
                videoDTO.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                // The name comes from TITLE, whereas music uses DISPLAY_NAME.
                videoDTO.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
                videoDTO.setAbsoultePath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                videoDTO.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));

                list.add(videoDTO);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        VideosDTO videosDTO = new VideosDTO();
        videosDTO.setVideoList(list);

        return videosDTO;
    }

    /**
     * Without "path" it returns all videos, or code -1 "No Video!" when there are none. With
     * "path" it keeps only videos whose absolute path contains that text as a substring. For
     * example, "/DCIM" keeps /sdcard/DCIM/a.mp4 and also /sdcard/DCIM2/b.mp4, and an empty
     * filtered list is still returned as a normal result.
     */
    protected Response getVideoList(IHTTPSession session) {
        Response response;
        do {
            Map<String, String> params = session.getParms();

            String path = params.get("path");

            if (path == null) {
                VideosDTO videosDTO = getVideos();
                if (videosDTO.getVideoList().isEmpty()) {
                    BaseDTO rsp = new BaseDTO();
                    rsp.setCode(-1);
                    rsp.setMessage("No Video!");

                    response = newFixedLengthResponse(Response.Status.OK,
                            mimeTypes().get("json"), mGson.toJson(rsp)
                    );
                    break;
                } else {
                    response = newFixedLengthResponse(Response.Status.OK,
                            mimeTypes().get("json"), mGson.toJson(videosDTO)
                    );
                    break;
                }
            } else {
                VideosDTO videosDTO = getVideos();

                // Walks backwards so remove(i) only shifts entries that have already been checked.
                for (int i = videosDTO.getVideoList().size() - 1; i >= 0; --i) {
                    VideoDTO videoDTO = videosDTO.getVideoList().get(i);
                    if (!videoDTO.getAbsoultePath().contains(path)) {
                        videosDTO.getVideoList().remove(i);
                    }
                }
                // Echoes the filter back so the client can tell which folder the list belongs to.
                videosDTO.setAbsoultePath(path);

                response = newFixedLengthResponse(Response.Status.OK,
                        mimeTypes().get("json"), mGson.toJson(videosDTO)
                );
                break;
            }
        } while (false);

        return response;
    }

    /**
     * @param zip 上级目录的压缩条目
     * @param parentPath 压缩文件内的父目录名
     * @param srcPath 需要压缩的文件或目录路径
     */
    protected void addFileToZip(ZipEntry zip, String parentPath, String srcPath, ZipOutputStream out, int bufSize) {
        // Adds one file or a whole directory tree to the archive. Entry names are parentPath + "/"
        // + name, so with parentPath "FileTransfer" a file /sdcard/a.jpg becomes
        // "FileTransfer/a.jpg", and a directory /sdcard/DCIM becomes "FileTransfer/DCIM/" with
        // children such as "FileTransfer/DCIM/x.jpg". Missing paths and paths outside external
        // storage are skipped without an entry.
        File externalDir = Environment.getExternalStorageDirectory();
        File file = new File(srcPath);

        // isInsideDir compares canonical paths, so ".." segments and symlinks cannot lead outside
        // external storage.
        if (!file.exists() || !isInsideDir(externalDir, file)) {
            return;
        }

        Log.d(TAG, "addFileToZip " + file.getName());

        if (file.isFile()) {
            // 下载类型为视频时只压缩视频文件
            if (mDownloadFileType != null) {
                if (mDownloadFileType.equals("video")) {
                    // getFileExtensionName already lower-cases, and returns the whole name when
                    // there is no dot, so "clip" never matches.
                    String extName = getFileExtensionName(file.getAbsolutePath()).toLowerCase();
                    if (!extName.equals("mkv") && !extName.equals("mp4")) {
                        return;
                    }
                }
            }

            String filepath = parentPath + "/" + file.getName();
            ZipEntry zipEntry = new ZipEntry(filepath);
            try {
                // An IOException while copying is logged, and the caller moves on to its next
                // path, so the archive may hold a truncated entry.
                out.putNextEntry(zipEntry);

                FileInputStream inputStream = new FileInputStream(file);

                byte[] buf = new byte[bufSize];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (file.isDirectory()) {
            String dirname = parentPath + "/" + file.getName();

            // ZIP marks directory entries by a trailing '/', added here when the name lacks one.
            if (dirname.charAt(dirname.length() - 1) != '/') {
                dirname += "/";
            }

            ZipEntry zipEntry = new ZipEntry(dirname);

            try {
                out.putNextEntry(zipEntry);

                // listFiles returns null for unreadable directories, which is treated as empty.
                File[] files = file.listFiles();
                for (File child : files == null ? new File[0] : files) {
                    // The directory's own entry path becomes the parent for its children, which
                    // builds the nested names.
                    addFileToZip(zip, parentPath + "/" + file.getName(), child.getAbsolutePath(), out, bufSize);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A POST body such as {"paths":[...],"basePath":"...","type":"video"} is stored under a new
     * id, which is returned to the client. A GET with ?id= streams all stored paths as one
     * FileTransfer.zip. Unknown ids and a GET without id get 404.
     */
    protected Response downloadFile(final IHTTPSession session) {
        Response response;

        do {
            if (session.getMethod() == Method.POST) {
                // The id is created before parsing, so the client gets one even if the JSON is
                // malformed; in that case no paths are stored and the later GET returns 404.
                String id = UUID.randomUUID().toString();
                try {
                    JSONObject jsonObject = new JSONObject(getPostParamString(session));
                    JSONArray array = jsonObject.optJSONArray("paths");

                    if (array != null) {
                        List<String> paths = new ArrayList<String>();
                        for (int i = 0; i < array.length(); ++i) {
                            paths.add(array.optString(i));
                        }
                        mDownloadPaths.put(id, paths);
                    }

                    // Both values are overwritten by every POST and are not tied to the id.
                    mCurrentDownBasePath = jsonObject.optString("basePath");
                    mDownloadFileType = jsonObject.optString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DownloadImageInfoDTO downloadImageInfoDTO = new DownloadImageInfoDTO();
                downloadImageInfoDTO.setId(id);
                response = newFixedLengthResponse(Response.Status.OK,
                        mimeTypes().get("json"), mGson.toJson(downloadImageInfoDTO)
                );
                break;
            } else {
                String id = session.getParms().get("id");
                if (id == null) {
                    response = getNotFoundResponse();
                    break;
                }
                final List<String> paths = mDownloadPaths.get(id);
                if (paths == null) {
                    response = getNotFoundResponse();
                    break;
                }

                // The read end of the pipe becomes the chunked response body, while the thread
                // below writes the ZIP into the write end.
                final FastPipedInputStream pipedInputStream = new FastPipedInputStream(512);
                // The archive is written on its own thread because NanoHTTPD only starts reading
                // the response body after this method returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FastPipedOutputStream pipedOutputStream = null;
                        ZipOutputStream out = null;
                        try {
                            pipedOutputStream = new FastPipedOutputStream(pipedInputStream);
                            out = new ZipOutputStream(pipedOutputStream);
                            // Every archive starts with the "FileTransfer/" directory entry, and
                            // all paths are nested under it.
                            ZipEntry rootDir = new ZipEntry("FileTransfer/");
                            out.putNextEntry(rootDir);


                            for (String path : paths) {
                                addFileToZip(rootDir, "FileTransfer", path, out, 512);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Closing the ZipOutputStream writes the ZIP central directory and closes
                        // the piped output stream, which ends the response body.
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                response = newChunkedResponse(Response.Status.OK,
                        "application/x-zip-compressed", pipedInputStream);

                response.addHeader("Content-Disposition", "attachment;filename=FileTransfer.zip");
            }
        } while (false);

        return response;
    }

    /**
     * Serves one file from external storage by absolute "path", inline, with optional Range
     * support. A missing "path" makes new File(null) throw NullPointerException. A path that does
     * not exist, is a directory, or lies outside external storage gets 404.
     */
    protected Response getFile(IHTTPSession session) {
        Response response;
        do {
            Map<String, String> params = session.getParms();

            String path = params.get("path");
            File file = new File(path);

            if (!file.exists() || !file.isFile() || !isInsideDir(Environment.getExternalStorageDirectory(), file)) {
                response = getNotFoundResponse();
                break;
            }

            String extName = this.getFileExtensionName(file.getName());

            try {
                // NanoHTTPD stores header names in lower case, so "Range" is found as "range".
                String rangeValue = session.getHeaders().get("range");
                long startRange = 0;
                if (rangeValue != null) {
                    // Only the start offset is used, and the reply always runs to the end of the
                    // file. For a 1000-byte file, "bytes=200-499" gives 206, Content-Length 800
                    // and "bytes 200-999/1000". A suffix range like "bytes=-500" leaves an empty
                    // first part, and parseLong then throws NumberFormatException, which the
                    // catches below do not handle.
                    rangeValue = rangeValue.replace("bytes=", "");

                    String[] vals = rangeValue.split("-");
                    startRange = Long.parseLong(vals[0]);
                }

                FileInputStream inputStream = new FileInputStream(file);
                inputStream.skip(startRange);

                // Without a Range header the whole file is sent with status 200, and the MIME type
                // is looked up from the lower-cased extension.
                if (rangeValue == null) {
                    response = newChunkedResponse(Response.Status.OK,
                            mimeTypes().get(extName.toLowerCase()), inputStream
                    );
                    response.addHeader("Content-Disposition", "inline;filename=" + file.getName());
                    response.addHeader("content-length", "" + file.length());
                } else {
                    response = newChunkedResponse(Response.Status.PARTIAL_CONTENT,
                            mimeTypes().get(extName.toLowerCase()), inputStream
                    );

                    response.addHeader("Content-Disposition", "inline;filename=" + file.getName());
                    response.addHeader("Content-Length", "" + (file.length() - startRange));
                    response.addHeader("content-range", "bytes " + startRange + "-" + (file.length() - 1) + "/" + file.length());
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // When the file cannot be opened, serve receives null rather than an error
                // response.
                response = null;
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            }
        } while (false);

        return response;
    }

    /**
     * Lists one directory level. "/" means the external storage root and "/download" its Download
     * folder; anything else is used as an absolute path. Each entry's path is its absolute path
     * with the storage root removed, so /storage/emulated/0/DCIM/a.jpg becomes "/DCIM/a.jpg". A
     * missing, nonexistent or outside path yields code -1 "路径不存在".
     */
    protected Response getAllFileFromPath(IHTTPSession session) {
        Response response;
        do {
            Map<String, String> params = session.getParms();

            String path = params.get("path");
            if (path != null) {
                File externalDir = Environment.getExternalStorageDirectory();
                File rootDir = null;
                if (path.equals("/")) {
                    rootDir = externalDir;
                } else if (path.equals("/download")) {
                    rootDir = new File(externalDir, "Download");
                    Log.d(TAG, "download dir path " + rootDir.getAbsolutePath());
                } else {
                    rootDir = new File(path);
                }

                // The root itself needs the separate equals test, because isInsideDir only accepts
                // paths below the directory, never the directory itself.
                if (!rootDir.exists() || !(rootDir.equals(externalDir) || isInsideDir(externalDir, rootDir))) {
                    BaseDTO baseDTO = new BaseDTO();
                    baseDTO.setCode(-1);
                    baseDTO.setMessage("路径不存在");
                    response = getJsonResponse(baseDTO);
                } else {
                    FileDTO rootDirDTO = new FileDTO();
                    rootDirDTO.setName(rootDir.getName());
                    rootDirDTO.setPath(rootDir.getAbsolutePath().replace(externalDir.getAbsolutePath(), ""));
                    rootDirDTO.setAbsoultePath(rootDir.getAbsolutePath());
                    rootDirDTO.setFolder(rootDir.isDirectory());
                    rootDirDTO.setRootPath(externalDir.getAbsolutePath());

                    // listFiles is null for a plain file or an unreadable directory, giving an
                    // entry with no children.
                    File[] files = rootDir.listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        FileDTO fileDTO = new FileDTO();
                        fileDTO.setName(file.getName());
                        fileDTO.setPath(file.getAbsolutePath().replace(externalDir.getAbsolutePath(), ""));
                        fileDTO.setAbsoultePath(file.getAbsolutePath());
                        fileDTO.setFolder(file.isDirectory());
                        fileDTO.setRootPath(externalDir.getAbsolutePath());

                        rootDirDTO.getChildren().add(fileDTO);
                    }

                    response = getJsonResponse(rootDirDTO);
                }
            } else {
                BaseDTO baseDTO = new BaseDTO();
                baseDTO.setCode(-1);
                baseDTO.setMessage("路径不存在");
                response = getJsonResponse(baseDTO);
            }

            break;
        } while (false);

        return response;
    }

    /**
     * Groups image ids by the name of each image's immediate parent folder, newest first. For
     * example, /sdcard/DCIM/Camera/x.jpg gives key "Camera" and absolute path /sdcard/DCIM/Camera.
     * The key is the bare folder name, which is what the folder download looks names up by. Only
     * the _ID and DATA columns are requested.
     */
    protected Map<String, ImageFolderDTO> getImageFoldersMap() {
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        // 参数
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        String selection = "";
        String[] selectionArgs = null;

        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED + " desc"
        );

        /*
        projection：想要返回的列，若为空，则返回所有列
        selection：过滤语句，若为空，则可能会返回过多
        selectionArguments：如果你在前面的selection参数中包含有"?"占位符，此数组回顺序替换"?"占位符
        sortOrder：排列语句，返回每一行记录的顺序
        */

        Map<String, ImageFolderDTO> maps = new HashMap<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int imageId = cursor.getInt(idColumn);
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                String[] arr = path.split("/");
                // Skips rows whose DATA path contains no '/', since they have no parent segment.
                if (arr.length >= 2) {
                    String folderName = arr[arr.length - 2];
                    String folderAbslutePath = path.substring(0, path.lastIndexOf("/"));

                    ImageFolderDTO imageFolder = maps.get(folderName);
                    if (imageFolder == null) {
                        imageFolder = new ImageFolderDTO();

                        maps.put(folderName, imageFolder);
                    }

                    imageFolder.setFolderName(folderName);
                    imageFolder.setAbsoultePath(folderAbslutePath);
                    if (imageFolder.getImageIds() == null) {
                        List<String> imageIds = new ArrayList<>();
                        imageFolder.setImageIds(imageIds);
                    }
                    // Ids are kept as strings because they are later passed as query selection
                    // arguments.
                    imageFolder.getImageIds().add("" + imageId);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return maps;
    }

    protected Response downloadImageFolder(final IHTTPSession session) {
        Response response;
        do {
            if (session.getMethod() == Method.POST) {
                InputStream inputStream = session.getInputStream();
                try {
                    Log.d(TAG, "available " + inputStream.available());
                    // The body size comes from the content-length header; a missing header makes
                    // parseInt throw. readFully throws EOFException, caught below as an
                    // IOException leading to 404, when the body is shorter than declared. The
                    // bytes are decoded with the platform default charset.
                    byte[] buf = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                    new DataInputStream(inputStream).readFully(buf);
                    String text = new String(buf);
                    JSONArray jsonArray = new JSONArray(text);

                    List<String> foldersName = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); ++i) {
                        if (jsonArray.optString(i) != null) {
                            foldersName.add(jsonArray.optString(i));
                        }
                    }

                    String id = UUID.randomUUID().toString();
                    mDownloadFolder.put(id, foldersName);

                    DownloadImageInfoDTO dto = new DownloadImageInfoDTO();
                    dto.setId(id);

                    response = newFixedLengthResponse(Response.Status.OK,
                            mimeTypes().get("json"), mGson.toJson(dto)
                    );
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                response = getNotFoundResponse();
                break;
            } else {
                String id = session.getParms().get("id");
                if (id == null) {
                    response = getNotFoundResponse();
                    break;
                }
                List<String> foldersName = mDownloadFolder.get(id);
                if (foldersName == null) {
                    response = getNotFoundResponse();
                    break;
                }

                // The folder map is rebuilt at GET time, so it reflects the media store at
                // download time, not at POST time. Names missing from it are skipped.
                Map<String, ImageFolderDTO> maps = getImageFoldersMap();

                final FastPipedInputStream pipedInputStream = new FastPipedInputStream(512);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FastPipedOutputStream pipedOutputStream = null;
                        ZipOutputStream out = null;
                        try {
                            pipedOutputStream = new FastPipedOutputStream(pipedInputStream);
                            out = new ZipOutputStream(pipedOutputStream);
                            ZipEntry rootDir = new ZipEntry("FileTransfer/");
                            out.putNextEntry(rootDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        for (String folderName : foldersName) {
                            ImageFolderDTO imageFolderDTO = maps.get(folderName);
                            if (imageFolderDTO != null) {
                                ZipEntry folder = new ZipEntry("FileTransfer/" + imageFolderDTO.getFolderName() + "/");
                                try {
                                    out.putNextEntry(folder);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // One content-resolver query per image id, to get its file path.
                                for (final String imageId : imageFolderDTO.getImageIds()) {
                                    Cursor cursor = null;
                                    ContentResolver resolver = mContext.getContentResolver();
                                    // 参数
                                    String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE};
                                    String selection = MediaStore.Images.Media._ID + "=?";
                                    String[] selectionArgs = {imageId};
                                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            projection,
                                            selection,
                                            selectionArgs,
                                            MediaStore.Audio.Media.DATE_ADDED

                                    );

                                    if (cursor != null && cursor.moveToFirst()) {
                                        String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                                        String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                                        Log.d(TAG, "imagepath " + imagePath);
                                        Log.d(TAG, "title " + title);
                                        Log.d(TAG, "filename " + fileName);

                                        try {
                                            InputStream inputStream = new FileInputStream(imagePath);

                                            ZipEntry zipEntry = new ZipEntry("FileTransfer/" + imageFolderDTO.getFolderName() + "/"+ fileName);
                                            // putNextEntry throws ZipException for a duplicate
                                            // entry name, such as two images with the same file
                                            // name under one folder key. The catch below logs it
                                            // and moves on to the next image.
                                            out.putNextEntry(zipEntry);

                                            byte[] buf = new byte[512];
                                            int len;

                                            while ((len = inputStream.read(buf)) != -1) {
                                                out.write(buf, 0, len);
                                            }
                                            inputStream.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "file " + imagePath + " not found!");
                                        } catch (ZipException e) {
                                            Log.e(TAG, "ZipException");
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            break;
                                        }

                                        cursor.close();
                                    }
                                }
                            }
                        }

                        // The close in finally repeats the one above; a ZipOutputStream that is
                        // already closed ignores further close calls.
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Removing the entry after writing makes each folder-download id
                        // single-use.
                        mDownloadFolder.remove(id);
                    }
                }).start();

                response = newChunkedResponse(Response.Status.OK,
                        "application/x-zip-compressed", pipedInputStream);

                response.addHeader("Content-Disposition", "attachment;filename=FileTransfer.zip");
            }
        } while (false);

        return response;
    }

    /**
     * Returns every folder from getImageFoldersMap with code 0. The order follows HashMap
     * iteration and is not sorted.
     */
    protected Response getImageFolders() {
        Map<String, ImageFolderDTO> maps = getImageFoldersMap();

        List<ImageFolderDTO> imageFolderDTOList = new ArrayList<>();

        for (String k : maps.keySet()) {
            imageFolderDTOList.add(maps.get(k));
        }

        ImageFoldersDTO img = new ImageFoldersDTO();
        img.setCode(0);
        img.setFolders(imageFolderDTOList);

        String json = mGson.toJson(img);

        return newFixedLengthResponse(Response.Status.OK,
                mimeTypes().get("json"), json
        );
    }

    /**
     * For PUT and POST, parseBody lets NanoHTTPD store uploaded parts in temp files and map each
     * part name to its temp path in "files". The destination name comes from the "files" request
     * parameter and the optional folder from "path". The result is always status 200 with a JSON
     * body: code 0 and the saved path on success, code -1 otherwise.
     */
    protected Response fileupload(IHTTPSession session) {
        Response response;

        do {
            Method method = session.getMethod();

            Map<String, String> files = new HashMap<String, String>();

            // For other methods "files" stays empty, so the request ends with "files is null".
            if (Method.PUT.equals(method) || Method.POST.equals(method)) {
                try {
                    session.parseBody(files);
                } catch (IOException ioe) {
                    response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                    break;
                } catch (ResponseException re) {
                    response = newFixedLengthResponse(re.getStatus(), MIME_PLAINTEXT, re.getMessage());
                    break;
                }
            }

            Map<String, String> headers = session.getHeaders();
            for (String k : headers.keySet()) {
                Log.d(TAG, k + " " + headers.get(k));
            }


            String contentTypeHeader = session.getHeaders().get("content-type");
            String boundary = getAttributeFromContentHeader(contentTypeHeader, BOUNDARY_PATTERN, null);
            Log.d(TAG, "boundary: " + boundary);

            // US-ASCII is the fallback when the Content-Type has no charset attribute.
            String charset = getAttributeFromContentHeader(contentTypeHeader, CHARSET_PATTERN, "US-ASCII");
            Log.d(TAG, "charset: " + charset);

            Map<String, String> params = session.getParms();
            for (String k : params.keySet()) {
                Log.d(TAG, k + " " + params.get(k));
            }

            String fileName = session.getParms().get("files");
            String basePath = session.getParms().get("path");
            try {
                if (fileName != null) {
                    // URLDecoder also turns '+' into a space, so "a%20b+c.txt" becomes "a b
                    // c.txt".
                    fileName = URLDecoder.decode(fileName, "utf-8");
                }
                if (basePath != null) {
                    basePath = URLDecoder.decode(basePath, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "filename: " + fileName);

            String tempFileName = files.get("files");

            if (fileName != null && tempFileName != null) {

                File dstFile = null;
                File dstDir = null;
                if (basePath == null) {
                    dstDir = new File(mAppDirPath);
                    dstFile = new File(mAppDirPath, fileName);
                } else {
                    dstDir = new File(basePath);
                    dstFile = new File(basePath, fileName);
                }

                // The first check rejects names that climb out of the chosen folder: "../x.txt"
                // under /sdcard/fastfiletransfer/ canonicalizes to /sdcard/x.txt and fails. The
                // second keeps any caller-given basePath within external storage.
                if (!isInsideDir(dstDir, dstFile) || !isInsideDir(Environment.getExternalStorageDirectory(), dstFile)) {
                    BaseDTO baseDTO = new BaseDTO();
                    baseDTO.setCode(-1);
                    baseDTO.setMessage("invalid file name");

                    response = newFixedLengthResponse(mGson.toJson(baseDTO));
                    break;
                }
                File srcFile = new File(tempFileName);

                // FileOutputStream truncates an existing file, so a same-named upload replaces it.
                // Try-with-resources closes both streams even when the copy fails.
                try (InputStream in = new FileInputStream(srcFile);
                     OutputStream out = new FileOutputStream(dstFile)) {

                    int len;
                    byte[] buf = new byte[1024 * 64];
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    BaseDTO baseDTO = new BaseDTO();
                    baseDTO.setCode(-1);
                    baseDTO.setMessage("保存失败： " + dstFile.getAbsolutePath());
                    response = newFixedLengthResponse(mGson.toJson(baseDTO));
                    break;
                }

                // Asks the media scanner to index the new file so the media-store queries in this
                // class can find it.
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dstFile)));

                BaseDTO rsp = new BaseDTO();
                rsp.setCode(0);
                rsp.setMessage("保存到： " + dstFile.getAbsolutePath());

                String strRsp = mGson.toJson(rsp);
                Log.d(TAG, strRsp);
                if (mServerListener != null) {
                    // Runs on the request thread, after the copy and the scan broadcast.
                    mServerListener.onUploadFile(dstFile);
                }
                response = newFixedLengthResponse(strRsp);
                break;
            } else {
                BaseDTO baseDTO = new BaseDTO();
                baseDTO.setCode(-1);
                baseDTO.setMessage("files is null");

                response = newFixedLengthResponse(mGson.toJson(baseDTO));
                break;
            }

        } while (false);

        return response;
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks. The trailing separator stops
     * "/sdcard/foo" from accepting "/sdcard/foobar/x". The directory itself fails the test, and
     * any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Matches when the URI starts with dir, then drops the leading '/' to get the asset path:
     * "/static/js/app.js" opens asset "static/js/app.js". Returns null for non-GET requests, so
     * they fall through to the other routes.
     */
    public Response staticFile(String dir, IHTTPSession session) {
        String uri = session.getUri();
        String fileName = uri.substring(1);
        Method method = session.getMethod();

        if (uri.indexOf(dir) == 0) {
            Log.d(TAG, "match static dir");

            if (method == Method.GET) {
                return staticFile(fileName);
            }
        }

        return null;
    }

    /**
     * Opens the named file from the app assets and streams it with the MIME type of its extension;
     * returns null when the asset does not exist.
     */
    public Response staticFile(String fileName) {
        AssetManager assets = mContext.getAssets();

        Response response;

        try {
            InputStream inputStream = assets.open(fileName);
            String extName = getFileExtensionName(fileName);
            response = newChunkedResponse(Response.Status.OK,
                    mimeTypes().get(extName), inputStream
            );
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
            Log.d(TAG, "文件不存在 " + fileName);
        }

        return response;

    }

    /**
     * Returns only the ids of all external images, newest first, as strings with code 0;
     * thumbnails and full images are fetched per id through the other image routes.
     */
    public Response listImages(IHTTPSession session) {
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        // 参数
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = "";
        String[] selectionArgs = null;

        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED + " desc"
        );

        /*
        projection：想要返回的列，若为空，则返回所有列
        selection：过滤语句，若为空，则可能会返回过多
        selectionArguments：如果你在前面的selection参数中包含有"?"占位符，此数组回顺序替换"?"占位符
        sortOrder：排列语句，返回每一行记录的顺序
        */

        ImagesDTO images = new ImagesDTO();
        List<String> imageIds = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int imageId = cursor.getInt(idColumn);
                imageIds.add(String.valueOf(imageId));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        images.setCode(0);
        images.setMessage("");
        images.setImageIds(imageIds);

        String json = mGson.toJson(images);

        return newFixedLengthResponse(Response.Status.OK,
                mimeTypes().get("json"), json
        );
    }

    /**
     * Scales both axes by the same factor so the width becomes newSizeWidth and the aspect ratio
     * is kept. For example, 300×200 uses factor 0.5 and gives 150×100; smaller images are scaled
     * up.
     */
    public static Bitmap getScaledBitmap(Bitmap bm, int newSizeWidth) {

        Matrix matrix = new Matrix();
        float scaleWidth = (float) newSizeWidth / bm.getWidth();

        matrix.postScale(scaleWidth, scaleWidth);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                matrix, true);
    }

    /**
     * Cuts the largest centered square. From 150×100, x = (150−100)/2 = 25, so the 100×100 square
     * starting at x=25 is kept; portrait images are trimmed top and bottom the same way.
     */
    public static Bitmap cropCenter(Bitmap bm) {

        if (bm.getWidth() > bm.getHeight()) {
            int x = (bm.getWidth() - bm.getHeight()) / 2;
            bm = Bitmap.createBitmap(bm, x, 0, bm.getHeight(), bm.getHeight());
        } else {
            int y = (bm.getHeight() - bm.getWidth()) / 2;
            bm = Bitmap.createBitmap(bm, 0, y, bm.getWidth(), bm.getWidth());
        }
        return bm;
    }

    /**
     * Same pipeline as getVideoThumbnail, but using the image thumbnail store: for a 300×200
     * thumbnail the result is a 100×100 PNG.
     */
    public Response getThumbnailImage(int imageId) {
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        bitmap = getScaledBitmap(bitmap, 150);
        bitmap = cropCenter(bitmap);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteOutput);
        InputStream inputStream = new ByteArrayInputStream(byteOutput.toByteArray());

        Response response = newChunkedResponse(Response.Status.OK,
                mimeTypes().get("png"), inputStream
        );

        response.addHeader("Cache-Control", "max-age=290304000, public");
        return response;
    }

    /**
     * Finds the image id whose DATA column equals the path exactly and reuses getThumbnailImage;
     * with no match it returns 404.
     */
    public Response getThumbnailImageByPath(String path) {
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        // 参数
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {path};

        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED
        );

        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int imageId = cursor.getInt(idColumn);
            return getThumbnailImage(imageId);
        }

        return getNotFoundResponse();
    }

    /**
     * Streams the original image file looked up by id. With download=true it is sent as an
     * attachment named after the file, using the archive content type. Otherwise it is sent inline
     * with the stored MIME type and a long cache lifetime. An unknown id or a missing file gives
     * 404.
     */
    public Response getFullImage(int imageId, Map<String, String> params) {
        Cursor cursor = null;
        ContentResolver resolver = mContext.getContentResolver();
        // 参数
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.TITLE};
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = {"" + imageId};

        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.DATE_ADDED
        );

        if (cursor != null && cursor.moveToFirst()) {
            Response response;
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
            String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
            String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            Log.d(TAG, "mimeType " + mimeType);
            Log.d(TAG, "imagepath " + imagePath);
            Log.d(TAG, "title " + title);
            Log.d(TAG, "filename " + fileName);

            try {
                InputStream inputStream = new FileInputStream(imagePath);

                if (params.get("download") != null && params.get("download").equals("true")) {
                    response = newChunkedResponse(Response.Status.OK,
                            "application/x-zip-compressed", inputStream
                    );

                    response.addHeader("Content-Disposition", "attachment;filename=" + fileName);

                    return response;
                }

                response = newChunkedResponse(Response.Status.OK,
                        mimeType, inputStream
                );

                response.addHeader("Cache-Control", "max-age=290304000, public");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "file " + imagePath + " not found!");
                return getNotFoundResponse();
            }

            return response;
        }

        return getNotFoundResponse();
    }

    public Response downFile(String path) {
        return newChunkedResponse(Response.Status.OK,
                "application/x-zip-compressed", null);
    }

    /**
     * Reads the request body and lets Gson build an object of clazz; the cast to T is unchecked.
     * If the body could not be read, the text is null and Gson returns null for it.
     */
    public <T> T getJsonParam(IHTTPSession session, Class clazz) {
        String text = getPostParamString(session);
        T ret = (T) mGson.fromJson(text, clazz);
        Log.d(TAG, "post " + text);

        return ret;
    }

    /**
     * Reads exactly content-length bytes and decodes them with the platform default charset. It
     * returns null on IOException, and a missing header makes parseInt throw. The body stream can
     * only be consumed once, so only one reader per request can call this.
     */
    public String getPostParamString(IHTTPSession session) {
        InputStream inputStream = session.getInputStream();
        try {
            byte buf[] = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
            new DataInputStream(inputStream).readFully(buf);

            return new String(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A POST with JSON such as {"imageIds":[...]} is stored under a new id, which is returned. A
     * GET with ?id= zips those images flat under "FileTransfer/", and other methods get 404. If
     * the POST body could not be parsed, null is stored under the id and the GET returns 404.
     */
    public Response downloadImages(final IHTTPSession session) {
        Response response;
        do {
            if (session.getMethod() == Method.POST) {
                final ImagesDTO imagesDTO = getJsonParam(session, ImagesDTO.class);

                String id = UUID.randomUUID().toString();
                mDownloadImageMap.put(id, imagesDTO);

                DownloadImageInfoDTO downloadImageInfoDTO = new DownloadImageInfoDTO();
                downloadImageInfoDTO.setId(id);

                response = newFixedLengthResponse(Response.Status.OK,
                        mimeTypes().get("json"), mGson.toJson(downloadImageInfoDTO)
                );
                break;
            } else if (session.getMethod() == Method.GET) {
                String id = session.getParms().get("id");
                if (id == null) {
                    response = getNotFoundResponse();
                    break;
                }

                final ImagesDTO imagesDTO = mDownloadImageMap.get(id);

                if (imagesDTO == null) {
                    response = getNotFoundResponse();
                    break;
                }

                final FastPipedInputStream pipedInputStream = new FastPipedInputStream(512);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FastPipedOutputStream pipedOutputStream = null;
                        ZipOutputStream out = null;
                        try {
                            pipedOutputStream = new FastPipedOutputStream(pipedInputStream);
                            out = new ZipOutputStream(pipedOutputStream);
                            ZipEntry rootDir = new ZipEntry("FileTransfer/");
                            out.putNextEntry(rootDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // All images go into one folder, so two images with the same file name
                        // cause a ZipException; it is logged and the later image is skipped.
                        for (int i = 0; i < imagesDTO.getImageIds().size(); ++i) {
                            String imageId = imagesDTO.getImageIds().get(i);
                            Cursor cursor = null;
                            ContentResolver resolver = mContext.getContentResolver();
                            // 参数
                            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE};
                            String selection = MediaStore.Images.Media._ID + "=?";
                            String[] selectionArgs = {imageId};
                            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    projection,
                                    selection,
                                    selectionArgs,
                                    MediaStore.Audio.Media.DATE_ADDED

                            );

                            if (cursor != null && cursor.moveToFirst()) {
                                String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                                String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                                Log.d(TAG, "imagepath " + imagePath);
                                Log.d(TAG, "title " + title);
                                Log.d(TAG, "filename " + fileName);

                                try {
                                    InputStream inputStream = new FileInputStream(imagePath);

                                    ZipEntry zipEntry = new ZipEntry("FileTransfer/" + fileName);
                                    out.putNextEntry(zipEntry);

                                    byte[] buf = new byte[512];
                                    int len;

                                    while ((len = inputStream.read(buf)) != -1) {
                                        out.write(buf, 0, len);
                                    }
                                    inputStream.close();
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "file " + imagePath + " not found!");
                                } catch (ZipException e) {
                                    Log.e(TAG, "ZipException");
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    break;
                                }

                                cursor.close();
                            }
                        }

                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Removing the entry after the archive is closed makes the id single-use.
                        mDownloadImageMap.remove(id);
                    }
                }).start();

                response = newChunkedResponse(Response.Status.OK,
                        "application/x-zip-compressed", pipedInputStream);

                response.addHeader("Content-Disposition", "attachment;filename=FileTransfer.zip");


            } else {
                response = getNotFoundResponse();
                break;
            }
        } while (false);

        return response;
    }

    /**
     * Returns the lower-cased text after the last dot: "photo.JPG" gives "jpg". With no dot,
     * lastIndexOf gives −1, so the whole name is returned, for example "readme" for "README".
     */
    public String getFileExtensionName(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * mkdir only creates the last path level and its result is ignored. The stored path keeps its
     * trailing '/', and new File(parent, child) accepts that.
     */
    public void createAppDir() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        String dirPath = sdcardDir.getPath() + "/fastfiletransfer/";
        File appDir = new File(dirPath);

        if (!appDir.exists()) {
            appDir.mkdir();
        }

        mAppDirPath = dirPath;
    }

    public ServerListener getServerListener() {
        return mServerListener;
    }

    public void setServerListener(ServerListener serverListener) {
        this.mServerListener = serverListener;
    }

    /**
     * Callback for the host app, invoked once per stored upload with the destination file.
     */
    public static interface ServerListener {
        void onUploadFile(File file);
    }
}
