// Build support: registers the synthetic view properties (kotlinx.android.synthetic) of
// kotlin-android-extensions 1.9.22, whose own registrar only reports that it is no longer supported.
package build.support;

import com.intellij.mock.MockProject;
import java.util.EnumSet;
import java.util.Set;
import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.android.synthetic.AndroidConfigurationKeys;
import org.jetbrains.kotlin.android.synthetic.AndroidExtensionsFeature;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/**
 * Reads the Android extensions options from the compiler configuration and registers the Parcelize
 * and view extensions itself, through the static helpers of AndroidComponentRegistrar.
 */
public class SyntheticViewsRegistrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        Set<AndroidExtensionsFeature> features = configuration.get(AndroidConfigurationKeys.INSTANCE.getFEATURES());
        // When no feature set was configured, every AndroidExtensionsFeature is enabled, so both
        // branches below run.
        if (features == null) features = EnumSet.allOf(AndroidExtensionsFeature.class);
        // Only the exact string "true" turns experimental mode on, so a missing value counts as
        // false.
        boolean experimental = "true".equals(configuration.get(AndroidConfigurationKeys.INSTANCE.getEXPERIMENTAL()));
        // Each feature is checked on its own, so a set holding only VIEWS skips the Parcelize
        // extensions.
        if (features.contains(AndroidExtensionsFeature.PARCELIZE)) {
            AndroidComponentRegistrar.Companion.registerParcelExtensions(project);
        }
        if (features.contains(AndroidExtensionsFeature.VIEWS)) {
            // The experimental flag is passed only to the view extensions.
            AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, experimental, project);
        }
    }
}
