/*
 * Opens a material as one Rx chain: it downloads the archive, unpacks it and lists the files, then
 * shows a picker on the main thread. The chosen file opens as text in a preview dialog. open
 * returns the subscription so the caller can dispose it; any failure goes to the activity's
 * onError.
 */
package app.ui.materials;

import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.cymevo.roomDatabase.models.Material;

import java.io.File;
import java.util.List;

import app.banner.MaterialFileManager;
import app.base.BaseActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Opens a material: its archive is downloaded and unpacked, its files are listed, and the one
 * picked is shown.
 */
public final class MaterialFiles {

    private MaterialFiles() {
    }

    public static Disposable open(BaseActivity<?> activity, MaterialFileManager fileManager, Material material) {
        // Both the zip name and the unpack folder come from the material id, so opening the same
        // material again uses the same names.
        return fileManager.downloadZip(material.getFileUrl(), "material_" + material.getId())
                .flatMap(zip -> fileManager.unzipAndCleanup(zip, String.valueOf(material.getId()), null))
                .map(dir -> fileManager.listFileUris(new File(dir)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(files -> showFiles(activity, fileManager, material, files), activity::onError);
    }

    private static void showFiles(BaseActivity<?> activity, MaterialFileManager fileManager, Material material, List<Uri> files) {
        String[] names = new String[files.size()];
        // Only the last path segment is shown. names[i] and files.get(i) share an index, and the
        // click handler relies on it to find the file.
        for (int i = 0; i < names.length; i++) names[i] = files.get(i).getLastPathSegment();
        new AlertDialog.Builder(activity)
                .setTitle(material.getTitle())
                .setItems(names, (dialog, which) -> activity.showPreviewDialog(names[which],
                        fileManager.readFileText(new File(files.get(which).getPath()))))
                .show();
    }
}
