/*
 * Huawei task failure listener that keeps the HWProvider handed to its constructor in a public
 * final field.
 */
package oaid.callbacks;

import com.bun.miitmdid.provider.huawei.HWProvider;
import com.huawei.hmf.tasks.OnFailureListener;

public final class OaidFailureListener implements OnFailureListener {

    public final HWProvider provider;

    public OaidFailureListener(HWProvider provider) {
        this.provider = provider;
    }
}
