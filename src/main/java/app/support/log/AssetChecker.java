/*
 * Tells whether a path exists among the app's bundled assets by trying to open it. Any
 * IOException, not only a missing file, is reported as false.
 */
package app.support.log;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public abstract class AssetChecker {
    // 验证assets中是否存在指定文件
    public static boolean assetExists(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        try {
            // 尝试打开文件，成功则存在
            InputStream is = assetManager.open(filePath);
            is.close(); // 记得关闭流，释放资源
            return true;
        } catch (IOException e) {
            // 打开失败说明文件不存在
            return false;
        }
    }
}
