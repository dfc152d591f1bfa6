/*
 * Huawei task success listener that keeps the HWProvider handed to its constructor in a public
 * final field.
 */
package oaid.callbacks;

import com.bun.miitmdid.provider.huawei.HWProvider;
import com.huawei.hmf.tasks.OnSuccessListener;

public final class OaidSuccessListener implements OnSuccessListener {

    public final HWProvider provider;

    public OaidSuccessListener(HWProvider provider) {
        this.provider = provider;
    }
}
