/*
 * Tests how the fragment's parData, parPicData and parLaunchData turn a camera name listing into
 * FileBean lists. The tests cover which names are kept, how date, time, duration, type and display
 * name come from each name form, result order, section numbers and record splitting. listing
 * builds the input and rows flattens each bean to one comparable string. The static
 * SynApplication.is_cdv01 flag, which changes how records split, is set by each test and put back
 * to true afterwards.
 */
package com.dorvodex.carkit.fragment;

import static org.junit.Assert.*;

import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.bean.FileBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListParseTest {
    /**
     * An anonymous subclass with an empty onBackKey gives a plain instance to call the parsers on;
     * it is never attached to an activity.
     */
    private final FileBaseFragment page = new FileBaseFragment() {
        @Override public void onBackKey() { }
    };

    @After public void tearDown() {
        // The flag is static and tests set it to false, so it is restored here to keep one test's
        // setting out of the next.
        SynApplication.is_cdv01 = true;
    }

    /** The camera's name list: "name;size;-" per file. */
    static String listing(String... names) {
        StringBuilder s = new StringBuilder();
        // Every record, the last included, ends in '-', e.g. listing("a", "b") gives
        // "a;100;-b;100;-".
        for (String name : names) s.append(name).append(";100;-");
        return s.toString();
    }

    static List<String> rows(List<FileBean> beans) {
        List<String> rows = new ArrayList<>();
        for (FileBean b : beans) {
            // A field the parser leaves empty shows as nothing between two bars, as in the picture
            // rows.
            rows.add(b.getFileName() + "|" + b.getDate() + "|" + b.getTime() + "|" + b.getFileDuration() + "|" + b.getFileType() + "|" + b.getFileShortName());
        }
        return rows;
    }

    @Test public void parDataReadsEachNameForm() {
        SynApplication.is_cdv01 = false;
        // Both clips carry an end time: hour runs 03:59:30 to 04:00:30 across the hour, giving 60
        // s, and secs runs 03:04:59 to 03:05:02, giving 3 s.
        String hour = "ch0_20240102035930_20240102040030.mp4", secs = "ch0_20240102030459_20240102030502.mp4";
        // The ch0 .JPG name appears in neither expected list, and the ch1 clip goes to
        // getAfterFileList instead of the returned list.
        List<FileBean> list = page.parData(listing(secs, "ch1_20240102060000_20240102060100.mp4", "EMER240104_101112.MP4",
                hour, "FILE240103_070809.MP4", "ch0_20240102030405_20240102030505.JPG", "IMG240105_131415.JPG"));
        // The two ch0 clips come first and the rest reverse the listing, so FILE (01-03) sits
        // between IMG (01-05) and EMER (01-04). Names without an end time get 60, and .MP4 becomes
        // .mp4 while .JPG stays.
        assertEquals(Arrays.asList(
                hour + "|2024-01-02|03:59:30|60|0|2024-01-02 / 03:59:30.mp4",
                secs + "|2024-01-02|03:04:59|3|0|2024-01-02 / 03:04:59.mp4",
                "IMG240105_131415.JPG|24-01-05|13:14:15|60|0|24-01-05 / 13:14:15.JPG",
                "FILE240103_070809.MP4|24-01-03|07:08:09|60|0|24-01-03 / 07:08:09.mp4",
                "EMER240104_101112.MP4|24-01-04|10:11:12|60|0|24-01-04 / 10:11:12.mp4"), rows(list));
        // After-list rows write the display name with no spaces around the slash.
        assertEquals(Arrays.asList("ch1_20240102060000_20240102060100.mp4|2024-01-02|06:00:00|60|0|2024-01-02/06:00:00.mp4"),
                rows(page.getAfterFileList()));
        // Null and empty input both give an empty list.
        assertTrue(page.parData(null).isEmpty() && page.parData("").isEmpty());
    }

    @Test public void sectionsFollowTheDate() {
        SynApplication.is_cdv01 = false;
        List<FileBean> list = page.parData(listing("ch0_20240102080000_20240102080100.mp4", "ch0_20240102090000_20240102090100.mp4",
                "ch0_20240103080000_20240103080100.mp4", "FILE240103_070809.MP4"));
        // The day 3 clip comes back first, so index 0 is 01-03 and indexes 1 and 2 are the two
        // 01-02 clips.
        int day2 = list.get(2).getSection(), day3 = list.get(0).getSection();
        assertEquals(day2, list.get(1).getSection());
        assertNotEquals(day2, day3);
        // FILE240103 is also dated the third, yet its section differs from the ch0 clip of that
        // day.
        assertNotEquals(day3, list.get(3).getSection());
        // A separate call with one late 01-02 clip gets the same section, so the number follows
        // the date, not the position in a call.
        assertEquals(day2, page.parData(listing("ch0_20240102230000_20240102230100.mp4")).get(0).getSection());

        List<FileBean> pics = page.parPicData(listing("20240105_080910.JPG", "20240106_151617.JPG"));
        // Picture names yield no date or time, duration 0 and type 3, newest listing entry first.
        assertEquals(Arrays.asList("20240106_151617.JPG|||0|3|2024-01-06 / 15:16:17.JPG",
                "20240105_080910.JPG|||0|3|2024-01-05 / 08:09:10.JPG"), rows(pics));
        List<FileBean> launch = page.parLaunchData(listing("launch1.bin", "launch2.bin"));
        // Launch files keep the whole name as display name, with type 4, in reverse order.
        assertEquals(Arrays.asList("launch2.bin|||0|4|launch2.bin", "launch1.bin|||0|4|launch1.bin"), rows(launch));
        int none = pics.get(0).getSection();
        // Every picture and launch bean shares one section value.
        for (FileBean b : Arrays.asList(pics.get(1), launch.get(0), launch.get(1))) assertEquals(none, b.getSection());
        assertTrue(page.parPicData("").isEmpty() && page.parLaunchData(null).isEmpty());
    }

    @Test public void separatorDependsOnTheCameraKind() {
        // Records here end in ';100-' or ';200' without the ';-' pair that listing writes.
        String plain = "ch0_20240102080000_20240102080100.mp4;100-ch0_20240102090000_20240102090100.mp4;200";
        SynApplication.is_cdv01 = true;
        assertEquals(2, page.parData(plain).size());
        assertEquals(2, page.parData(listing("ch0_20240102080000_20240102080100.mp4", "ch0_20240102090000_20240102090100.mp4")).size());
        SynApplication.is_cdv01 = false;
        // With the flag false the same string yields one bean, so a bare '-' no longer splits
        // records.
        assertEquals(1, page.parData(plain).size());
    }

    @Test public void emptyRecordsBetweenSeparatorsAreSkipped() {
        String a = "ch0_20240102080000_20240102080100.mp4", b = "ch0_20240102090000_20240102090100.mp4";
        SynApplication.is_cdv01 = true;
        // A leading '-' and a doubled '--' create empty records that produce no bean.
        assertEquals(2, page.parData("-" + a + ";100--" + b + ";200").size());
        assertEquals(2, page.parLaunchData("-launch1.bin;1--launch2.bin;1").size());
        SynApplication.is_cdv01 = false;
        // With the flag false, the extra ';-' pairs before each listing likewise produce nothing.
        assertEquals(2, page.parPicData(";-" + listing("20240105_080910.JPG") + ";-" + listing("20240106_151617.JPG")).size());
    }
}
