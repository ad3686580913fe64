package app.eleven.com.fastfiletransfer.server;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.eleven.com.fastfiletransfer.AppTestBase;
import app.eleven.com.fastfiletransfer.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidWebServerTest extends AppTestBase {

    private File storage;

    @Before
    public void startApp() {
        storage = Environment.getExternalStorageDirectory();
        start();
    }

    private File write(String path, byte[] content) throws IOException {
        return write(new File(storage, path), content);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static int status(String path) throws IOException {
        return request(MainActivity.PORT, "GET", path, null, null).getResponseCode();
    }

    /** Asks for a download id, then reads the zip it names: entry name → content. */
    private static Map<String, byte[]> downloadZip(String path, String json) throws Exception {
        return readZip(path, new JSONObject(post(path, json)).getString("id"));
    }

    private static Map<String, byte[]> readZip(String path, String id) throws Exception {
        HttpURLConnection connection = request(MainActivity.PORT, "GET", path + "?id=" + id, null, null);
        assertEquals("attachment;filename=FileTransfer.zip", connection.getHeaderField("Content-Disposition"));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body(connection)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), readAll(zip));
            }
        }
        return entries;
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    private static String[] insertImage(String relativePath, String name) throws IOException {
        return insertMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, relativePath, name, "image/jpeg", new ContentValues(), bytes("jpeg " + name));
    }

    private static String[] insertPlayable(Uri collection, String relativePath, String name, String mimeType, long duration) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.ARTIST, "artist " + name);
        return insertMedia(collection, relativePath, name, mimeType, values, bytes(name));
    }

    /** A thumbnail stub taller than wide: red in its top third, blue below. */
    private static void stubThumbnail() {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        ShadowMediaStore.setStubBitmapForThumbnails(bitmap);
    }

    /** Scaled to 150 px wide, then cropped to the centred square: 37 rows cut from the top. */
    private static void assertThumbnail(String path) throws IOException {
        HttpURLConnection connection = request(MainActivity.PORT, "GET", path, null, null);
        assertEquals("image/png", connection.getContentType());
        byte[] png = body(connection);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(150, thumbnail.getWidth());
        assertEquals(150, thumbnail.getHeight());
        assertEquals(Color.RED, thumbnail.getPixel(75, 30));
        assertEquals(Color.BLUE, thumbnail.getPixel(75, 45));
    }

    @Test
    public void servesThePageAndItsAssets() throws Exception {
        String page = get("/");
        assertTrue(page.contains("/fileupload?path="));
        assertEquals(page, get("/static/index.html"));
        assertEquals(404, status("/static/missing.js"));
    }

    @Test
    public void listsFolders() throws Exception {
        write("notes.txt", bytes("notes"));
        write("Download/movie.mp4", bytes("movie"));

        JSONObject root = new JSONObject(get("/path?path=/"));
        assertEquals(storage.getAbsolutePath(), root.getString("absoultePath"));
        JSONObject notes = null;
        for (int i = 0; i < root.getJSONArray("children").length(); i++) {
            JSONObject child = root.getJSONArray("children").getJSONObject(i);
            if (child.getString("name").equals("notes.txt")) {
                notes = child;
            }
        }
        assertEquals("/notes.txt", notes.getString("path"));
        assertEquals(new File(storage, "notes.txt").getAbsolutePath(), notes.getString("absoultePath"));
        assertFalse(notes.getBoolean("folder"));
        assertEquals(storage.getAbsolutePath(), notes.getString("rootPath"));

        JSONObject download = new JSONObject(get("/path?path=/download"));
        assertEquals("movie.mp4", download.getJSONArray("children").getJSONObject(0).getString("name"));
        assertEquals(download.toString(), new JSONObject(get("/path?path=" + Uri.encode(new File(storage, "Download").getAbsolutePath()))).toString());

        JSONObject file = new JSONObject(get("/path?path=" + Uri.encode(notes.getString("absoultePath"))));
        assertFalse(file.getBoolean("folder"));
        assertEquals(0, file.getJSONArray("children").length());

        assertEquals("{\"code\":-1,\"message\":\"路径不存在\"}", get("/path?path=/nowhere"));
        assertEquals("{\"code\":-1,\"message\":\"路径不存在\"}", get("/path?path=" + Uri.encode(storage.getParent())));
        assertEquals("{\"code\":-1,\"message\":\"路径不存在\"}", get("/path"));
    }

    @Test
    public void servesAFileFromAnyByte() throws Exception {
        String path = Uri.encode(write("hello.txt", bytes("hello")).getAbsolutePath());
        HttpURLConnection whole = request(MainActivity.PORT, "GET", "/file?path=" + path, null, null);
        assertEquals("text/plain", whole.getContentType());
        assertEquals("hello", new String(body(whole), StandardCharsets.UTF_8));

        HttpURLConnection connection = request(MainActivity.PORT, "GET", "/file?path=" + path, null, null);
        connection.setRequestProperty("Range", "bytes=2-");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 2-4/5", connection.getHeaderField("content-range"));
        assertEquals("3", connection.getHeaderField("Content-Length"));
        assertEquals("llo", new String(body(connection), StandardCharsets.UTF_8));

        assertEquals(404, status("/file?path=" + Uri.encode(new File(storage, "missing.txt").getAbsolutePath())));
        assertEquals(404, status("/file?path=" + Uri.encode(write(new File(storage.getParentFile(), "private.txt"), bytes("private")).getAbsolutePath())));
    }

    @Test
    public void savesUploadsInsideTheirFolder() throws Exception {
        File saved = new File(storage, "fastfiletransfer/photo.jpg");
        assertEquals("{\"code\":0,\"message\":\"保存到： " + saved.getAbsolutePath() + "\"}",
                new String(body(upload("/fileupload", "photo.jpg", bytes("jpeg"))), StandardCharsets.UTF_8));
        assertEquals("jpeg", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        File music = new File(storage, "Music");
        music.mkdirs();
        body(upload("/fileupload?path=" + Uri.encode(music.getAbsolutePath()), "song%20one.mp3", bytes("mp3")));
        assertTrue(new File(music, "song one.mp3").isFile());

        assertEquals("{\"code\":-1,\"message\":\"invalid file name\"}",
                new String(body(upload("/fileupload?path=" + Uri.encode(music.getAbsolutePath()), "../evil.txt", bytes("evil"))), StandardCharsets.UTF_8));
        assertFalse(new File(storage, "evil.txt").exists());
        assertEquals("{\"code\":-1,\"message\":\"invalid file name\"}",
                new String(body(upload("/fileupload?path=" + Uri.encode(storage.getParent()), "evil.txt", bytes("evil"))), StandardCharsets.UTF_8));
        assertFalse(new File(storage.getParentFile(), "evil.txt").exists());

        new File(music, "Album").mkdir();
        assertEquals("{\"code\":-1,\"message\":\"保存失败： " + new File(music, "Album").getAbsolutePath() + "\"}",
                new String(body(upload("/fileupload?path=" + Uri.encode(music.getAbsolutePath()), "Album", bytes("mp3"))), StandardCharsets.UTF_8));

        assertEquals("{\"code\":-1,\"message\":\"files is null\"}",
                new String(body(request(MainActivity.PORT, "POST", "/fileupload", "application/x-www-form-urlencoded", bytes("a=b"))), StandardCharsets.UTF_8));
    }

    @Test
    public void zipsFilesAndFolders() throws Exception {
        byte[] large = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(large);
        File big = write("big.bin", large);
        File folder = write("Camera/Trip/clip.mp4", bytes("clip")).getParentFile().getParentFile();
        write("Camera/notes.txt", bytes("notes"));
        File outside = write(new File(storage.getParentFile(), "private.txt"), bytes("private"));
        String paths = new JSONArray(Arrays.asList(big.getAbsolutePath(), folder.getAbsolutePath(), outside.getAbsolutePath())).toString();

        long started = System.nanoTime();
        Map<String, byte[]> zip = downloadZip("/file/download", "{\"paths\":" + paths + ",\"basePath\":\"" + storage + "\"}");
        assertTrue(System.nanoTime() - started < 10_000_000_000L);
        assertEquals("[FileTransfer/, FileTransfer/Camera/, FileTransfer/Camera/Trip/, FileTransfer/Camera/Trip/clip.mp4, "
                + "FileTransfer/Camera/notes.txt, FileTransfer/big.bin]", new TreeSet<>(zip.keySet()).toString());
        assertArrayEquals(large, zip.get("FileTransfer/big.bin"));
        assertFalse(isOpen(big));
        assertEquals("clip", new String(zip.get("FileTransfer/Camera/Trip/clip.mp4"), StandardCharsets.UTF_8));

        Map<String, byte[]> videos = downloadZip("/file/download", "{\"paths\":" + paths + ",\"type\":\"video\"}");
        assertEquals("[FileTransfer/, FileTransfer/Camera/, FileTransfer/Camera/Trip/, FileTransfer/Camera/Trip/clip.mp4]",
                new TreeSet<>(videos.keySet()).toString());

        assertEquals(404, status("/file/download"));
    }

    @Test
    public void readsAPostBodyThatArrivesAfterItsHeaders() throws Exception {
        byte[] json = bytes("{\"paths\":[\"" + write("late.txt", bytes("late")).getAbsolutePath() + "\"]}");
        String answer;
        try (Socket socket = new Socket("localhost", MainActivity.PORT)) {
            socket.getOutputStream().write(bytes("POST /file/download HTTP/1.1\r\nConnection: close\r\nContent-Length: " + json.length + "\r\n\r\n"));
            Thread.sleep(300);
            socket.getOutputStream().write(json);
            answer = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
        }
        String id = new JSONObject(answer.substring(answer.indexOf('{'))).getString("id");
        assertEquals("[FileTransfer/, FileTransfer/late.txt]", readZip("/file/download", id).keySet().toString());
    }

    @Test
    public void servesPhotos() throws Exception {
        String[] older = insertImage("Pictures/Trip/", "beach.jpg");
        String[] newer = insertImage("DCIM/Camera/", "cat.jpg");

        JSONObject list = new JSONObject(get("/images/list"));
        assertEquals(0, list.getInt("code"));
        assertEquals("[\"" + newer[0] + "\",\"" + older[0] + "\"]", list.getJSONArray("imageIds").toString());

        HttpURLConnection full = request(MainActivity.PORT, "GET", "/images/fullimage?id=" + older[0], null, null);
        assertEquals("image/jpeg", full.getContentType());
        assertEquals("jpeg beach.jpg", new String(body(full), StandardCharsets.UTF_8));
        HttpURLConnection attachment = request(MainActivity.PORT, "GET", "/images/fullimage?id=" + older[0] + "&download=true", null, null);
        assertEquals("attachment;filename=" + new File(older[1]).getName(), attachment.getHeaderField("Content-Disposition"));
        assertEquals(404, status("/images/fullimage?id=999"));

        Map<String, byte[]> zip = downloadZip("/images/download", "{\"imageIds\":[\"" + older[0] + "\",\"" + newer[0] + "\"]}");
        assertEquals("[FileTransfer/, FileTransfer/" + new File(older[1]).getName() + ", FileTransfer/" + new File(newer[1]).getName() + "]",
                zip.keySet().toString());
        assertEquals("jpeg cat.jpg", new String(zip.get("FileTransfer/" + new File(newer[1]).getName()), StandardCharsets.UTF_8));
        assertFalse(isOpen(new File(newer[1])));
        assertEquals(404, status("/images/download?id=unknown"));
    }

    @Test
    public void makesThumbnailsOfPhotosAndVideos() throws Exception {
        stubThumbnail();
        String[] photo = insertImage("Pictures/", "beach.jpg");
        String[] video = insertPlayable(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4", "video/mp4", 1000);

        assertThumbnail("/images/thumbnail?id=" + photo[0]);
        assertThumbnail("/images/thumbnail?path=" + Uri.encode(photo[1]));
        assertThumbnail("/video/thumbnail?id=" + video[0]);
        assertEquals(404, status("/images/thumbnail?path=" + Uri.encode(new File(storage, "none.jpg").getAbsolutePath())));
    }

    @Test
    public void groupsPhotosByFolder() throws Exception {
        String[] beach = insertImage("Pictures/Trip/", "beach.jpg");
        insertImage("DCIM/Camera/", "cat.jpg");

        JSONArray folders = new JSONObject(get("/images/folders")).getJSONArray("folders");
        assertEquals(2, folders.length());
        JSONObject trip = folders.getJSONObject(0).getString("folderName").equals("Trip") ? folders.getJSONObject(0) : folders.getJSONObject(1);
        assertEquals(new File(beach[1]).getParent(), trip.getString("absoultePath"));
        assertEquals("[\"" + beach[0] + "\"]", trip.getJSONArray("imageIds").toString());

        Map<String, byte[]> zip = downloadZip("/images/folder/download", "[\"Trip\"]");
        String entry = "FileTransfer/Trip/" + new File(beach[1]).getName();
        assertEquals("[FileTransfer/, FileTransfer/Trip/, " + entry + "]", zip.keySet().toString());
        assertEquals("jpeg beach.jpg", new String(zip.get(entry), StandardCharsets.UTF_8));
        assertFalse(isOpen(new File(beach[1])));
    }

    @Test
    public void listsVideos() throws Exception {
        assertEquals("{\"code\":-1,\"message\":\"No Video!\"}", get("/videos"));
        assertEquals(0, new JSONObject(get("/videos?path=Movies")).getJSONArray("videoList").length());
        assertEquals(0, new JSONObject(get("/video/folders")).getJSONArray("children").length());
        String[] older = insertPlayable(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Trip/", "beach.mp4", "video/mp4", 1000);
        String[] newer = insertPlayable(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/", "cat.mp4", "video/mp4", 2000);

        JSONArray videos = new JSONObject(get("/videos")).getJSONArray("videoList");
        assertEquals(newer[0], videos.getJSONObject(0).getString("id"));
        assertEquals(newer[1], videos.getJSONObject(0).getString("absoultePath"));
        assertEquals(2000, videos.getJSONObject(0).getLong("duration"));
        assertEquals("beach.mp4", videos.getJSONObject(1).getString("name"));

        String tripFolder = new File(older[1]).getParent();
        JSONObject trip = new JSONObject(get("/videos?path=" + Uri.encode(tripFolder)));
        assertEquals(tripFolder, trip.getString("absoultePath"));
        assertEquals(1, trip.getJSONArray("videoList").length());
        assertEquals(older[0], trip.getJSONArray("videoList").getJSONObject(0).getString("id"));

        JSONArray folders = new JSONObject(get("/video/folders")).getJSONArray("children");
        assertEquals("Camera", folders.getJSONObject(0).getString("name"));
        assertEquals(newer[0], folders.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        assertEquals("Trip", folders.getJSONObject(1).getString("name"));
    }

    @Test
    public void listsMusic() throws Exception {
        assertEquals("{\"code\":-1,\"message\":\"没有音乐\"}", get("/musics"));
        String[] song = insertPlayable(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/", "song.mp3", "audio/mpeg", 180000);

        JSONObject music = new JSONObject(get("/musics")).getJSONArray("children").getJSONObject(0);
        assertEquals("song.mp3", music.getString("name"));
        assertEquals("artist song.mp3", music.getString("artist"));
        assertEquals(song[0], music.getString("id"));
        assertEquals(180000, music.getLong("duration"));
        assertEquals(song[1], music.getString("absoultePath"));
    }

    @Test
    public void answersHeartbeatsAndNothingElse() throws Exception {
        assertEquals("{\"code\":0}", get("/heartbeat"));
        HttpURLConnection unknown = request(MainActivity.PORT, "GET", "/unknown", null, null);
        assertEquals(404, unknown.getResponseCode());
        assertEquals("Error 404, file not found.", new String(body(unknown), StandardCharsets.UTF_8));
    }
}
