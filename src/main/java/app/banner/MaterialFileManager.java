/*
 * Downloads material archives to the app's external files directory, extracts them into per-object
 * folders, and lists or reads the files there. downloadZip streams a response body to <tag>.zip.
 * unzipAndCleanup extracts that archive into a folder named by the object id and then deletes it.
 * listFileUris and readFileText work on the extracted files, and buildViewUrl forms a viewing link
 * from the base URL string resource and the stored token.
 */
package app.banner;

import android.net.Uri;

import app.data.ChatState;

import com.cymevo.MyApplication;
import com.cymevo.retrofit.apiServices.FileRemoteService;

import io.navus.timm2021.R;

import okio.BufferedSink;
import okio.Okio;

import fe.Zip;

import io.reactivex.Observer;

import retrofit2.Response;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

public class MaterialFileManager {
    private MyApplication application;
    private FileRemoteService fileService;
    private ChatState tokenStore;

    public MaterialFileManager(MyApplication application, FileRemoteService fileService,
                               ChatState tokenStore) {
        this.application = application;
        this.fileService = fileService;
        this.tokenStore = tokenStore;
    }

    /**
     * Returns the external files directory, creating it and any missing parents when it is absent.
     * The results of mkdir and mkdirs are not checked.
     */
    public File getFilesDirectory() {
        File dir = getExternalDir();

        if (!dir.exists()) {
            dir.mkdir();
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Returns the absolute path of a subfolder, creating it when missing. For example, name "42"
     * gives <external>/42.
     */
    private String getOrCreateDir(String name) {
        File objectDir = new File(getExternalDir(), name);

        if (!objectDir.exists()) {
            objectDir.mkdir();
            objectDir.mkdirs();
        }

        return objectDir.getAbsolutePath();
    }

    private File getExternalDir() {
        return application
                .getExternalFilesDir(null);
    }

    /**
     * Runs the request on the io scheduler and writes the body through wrapZipWriter. A later
     * download with the same tag overwrites the earlier <tag>.zip.
     */
    public Single<File> downloadZip(String url, String tag) {

        return fileService.downloadZip(url, "file")
                .subscribeOn(Schedulers.io())
                .flatMap((Response<ResponseBody> response) -> wrapZipWriter(tag, response));
    }

    private SingleSource<File> wrapZipWriter(String tag, Response<ResponseBody> response) {
        return Single.fromObservable(emitter -> writeZipFile(tag, response, emitter));
    }

    /**
     * Emits the written file and completes. Any exception, including the NullPointerException from
     * a missing body, is logged and passed downstream as onError.
     */
    private void writeZipFile(String tag, Response<ResponseBody> response, Observer<? super File> fileEmitter) {
        try {

            File file = new File(getExternalDir(), tag + ".zip");

            BufferedSink sink = Okio.buffer(Okio.sink(file));

            sink.writeAll(response.body().source());

            sink.close();

            fileEmitter.onNext(file);
            fileEmitter.onComplete();
        } catch (Exception ex) {
            MyApplication.logException(ex);
            ex.printStackTrace();
            fileEmitter.onError(ex);
        }
    }

    /**
     * Lists only the directory's direct children, as file URIs. A missing directory or a null
     * listFiles result gives an empty list.
     */
    public List<Uri> listFileUris(File directory) {
        List<Uri> result = new ArrayList<>();
        if (directory.exists()) {
            File[] innerFiles = directory.listFiles();
            if (innerFiles == null) return result;
            for (File file : innerFiles) {
                result.add(Uri.fromFile(file));
            }
        }

        return result;
    }

    /**
     * getOrCreateDir runs when this chain is assembled, not when it is subscribed, so the folder
     * exists even if extraction never runs. The archive is deleted only after unzipFile returns
     * without throwing.
     */
    public Single<String> unzipAndCleanup(File zipFile, String objectId, String password) {

        return Completable.fromAction(() -> unzipFile(zipFile, objectId, password))

                .doOnComplete((zipFile::delete))
                .toSingleDefault(getOrCreateDir(objectId));
    }

    private void unzipFile(File zipFile, String objectId, String password) {
        // The trailing slash is added to the extraction target passed to Zip.unzip.
        String targetPath = getOrCreateDir(objectId) + "/";
        Zip.unzip(zipFile.getPath(), targetPath, password);
    }

    /**
     * The token from tokenStore.getToken() is appended as the query parameter "token".
     */
    public String buildViewUrl(Integer materialId) {
        return application.getString(R.string.base_url) + "api/materials/" + materialId + "/view?token=" +
                tokenStore.getToken();
    }

    /**
     * Reads the whole file as UTF-8, using available() as the buffer size. On failure it logs the
     * exception and returns an empty string.
     */
    public String readFileText(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            return new String(buffer, StandardCharsets.UTF_8);

        } catch (Exception ex) {
            MyApplication.logException(ex);
        } finally {
            // This runs whether or not the read succeeded: every entry in the file's parent folder
            // is deleted and then the folder itself, so the file can be read only once.
            File parentDir = file.getParentFile();
            if (parentDir.isDirectory()) {
                File[] contents = parentDir.listFiles();
                for (File child : contents) {
                    child.delete();
                }
            }

            parentDir.delete();
        }

        return "";
    }
}
