// Build tool: rewrites the support-library AARs named on the command line (in place) to androidx with jetifier-processor.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) throws Exception {
        // args[0] is the directory whose files are scanned. Each later argument is a file-name
        // prefix that picks the files to rewrite.
        File dir = new File(args[0]);
        for (File aar : dir.listFiles()) {
            for (int i = 1; i < args.length; i++) {
                if (!aar.getName().startsWith(args[i])) continue;
                // The output goes into the directory's parent with a "jetified-" prefix. The move
                // below then puts it back over the input with REPLACE_EXISTING, so the rewritten
                // file keeps its original name and place.
                File out = new File(dir.getParentFile(), "jetified-" + aar.getName());
                Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, false, false, null);
                p.transform2(Set.of(new FileMapping(aar, out)), true, false);
                Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
