/*
 * Scans every .java file under src/main/java for Name.field uses of the id classes in CLASSES and
 * reads each used field's int by reflection. It fails if the resource at that number is missing or
 * its type/name differs from the table's type and the field's name. It then inflates two layouts
 * to see that the named views exist.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;

/** The resource numbers the code names through its id classes open the resources of those names. */
@RunWith(RobolectricTestRunner.class)
public class ResourceNumbersTest {

    /**
     * Each row pairs an id class with the resource type its fields must resolve to; simple names
     * repeat across packages, so the import check decides which row a use belongs to.
     */
    private static final Object[][] CLASSES = {
            {LayoutIds.class, "layout"}, {ViewIds.class, "id"}, {DrawableRes.class, "drawable"},
            {app.resource.ids.ViewIds.class, "id"},
            {app.debug.res.LayoutIds.class, "layout"}, {app.debug.res.ViewIds.class, "id"},
            {app.debug.res.DrawableIds.class, "drawable"}, {app.debug.res.StringIds.class, "string"},
            {app.debug.res.StringRes.class, "string"}, {app.debug.res.AnimIds.class, "anim"},
            {app.debug.res.DebugStyles.class, "style"},
            {app.lib.wxpay.StringIds.class, "string"}, {app.lib.wxpay.StyleIds.class, "style"},
    };

    @Test
    public void numbersTheCodeUsesOpenTheResourcesOfTheirNames() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        // Keys are class name plus field, so a field used in many files is resolved once.
        Set<String> checked = new HashSet<>();
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            String code = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
            for (Object[] entry : CLASSES) {
                Class<?> type = (Class<?>) entry[0];
                // Counts as in use only with an exact single-class import or when the file begins
                // by declaring the same package.
                boolean imported = code.contains("import " + type.getName() + ";")
                        || code.startsWith("package " + type.getPackage().getName() + ";");
                if (!imported) {
                    continue;
                }
                // Matches the simple class name as a whole word followed by a dot and a field
                // name, e.g. LayoutIds.dialog2 yields dialog2.
                Matcher use = Pattern.compile("\\b" + type.getSimpleName() + "\\.(\\w+)").matcher(code);
                while (use.find()) {
                    String key = type.getName() + "." + use.group(1);
                    if (!checked.add(key)) {
                        continue;
                    }
                    int id = type.getField(use.group(1)).getInt(null);
                    String name;
                    try {
                        name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
                    } catch (Resources.NotFoundException e) {
                        // An id the resources do not know is reported as nothing.
                        name = "nothing";
                    }
                    // e.g. LayoutIds.dialog2 passes only if its number resolves to layout/dialog2.
                    if (!(entry[1] + "/" + use.group(1)).equals(name)) {
                        wrong.add(key + " -> " + name);
                    }
                }
            }
        }
        assertTrue(wrong.size() + " wrong: " + wrong, wrong.isEmpty());
        // More than 100 distinct uses must be found, so a scan that matched nothing cannot pass.
        assertTrue(checked.size() > 100);

        View pay = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(LayoutIds.dialog_pay, null);
        assertNotNull(pay.findViewById(ViewIds.tv_title));
        assertTrue(pay.findViewById(ViewIds.fl_yes) != null && pay.findViewById(ViewIds.rlTips) != null);
        View menu = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(app.debug.res.LayoutIds.dialog_debug_menu, null);
        assertTrue(menu.findViewById(app.debug.res.ViewIds.tv_crash_debug) instanceof TextView);
        assertEquals("privacy_name", res.getResourceEntryName(app.lib.wxpay.StringIds.privacy_name));
    }
}
