/*
 * Registers kotlin-android-extensions' compiler extensions into the Kotlin compiler's project by
 * calling the plugin's own registration helpers. The compiler configuration decides which helpers
 * run: the features set picks parcel extensions, view extensions or both, and the experimental
 * flag is passed on to the view extensions.
 */
package fenlara.kae;

import java.util.EnumSet;
import java.util.Set;
import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.android.synthetic.AndroidConfigurationKeys;
import org.jetbrains.kotlin.android.synthetic.AndroidExtensionsFeature;
import org.jetbrains.kotlin.com.intellij.mock.MockProject;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/**
 * Does what kotlin-android-extensions' own AndroidComponentRegistrar does, minus the unconditional
 * "plugin is no longer supported" compiler error that Kotlin 1.8+ builds of the plugin report.
 */
public final class SyntheticsRegistrar implements ComponentRegistrar {
  @Override
  public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
    Set<AndroidExtensionsFeature> features = configuration.get(AndroidConfigurationKeys.INSTANCE.getFEATURES());
    // With no features configured every feature counts as on, so both the parcel and the view
    // extensions get registered.
    if (features == null) features = EnumSet.allOf(AndroidExtensionsFeature.class);
    // Only the exact string "true" turns experimental mode on; a missing value compares as false
    // rather than throwing.
    boolean experimental = "true".equals(configuration.get(AndroidConfigurationKeys.INSTANCE.getEXPERIMENTAL()));
    if (features.contains(AndroidExtensionsFeature.PARCELIZE)) {
      AndroidComponentRegistrar.Companion.registerParcelExtensions(project);
    }
    if (features.contains(AndroidExtensionsFeature.VIEWS)) {
      AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, experimental, project);
    }
  }
}
