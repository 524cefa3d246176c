/*
 * Writes the files of two courses whose names share a prefix, "Course-1" and "Course-10". It then
 * checks that reading and deleting "Course-1" touch only that course's own files.
 */
package com.dradania.casiolib.airdata.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dradania.casiolib.application.CasioLibFreshStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The courses that the app keeps for writing to the watch, each a group of course and POI files. */
@RunWith(RobolectricTestRunner.class)
public class CourseDataTest {

    @Test
    public void aCourseNeitherReadsNorDeletesTheFilesOfACourseWhoseNameExtendsIt() throws Exception {
        // Starts the library afresh, so CourseData.getDir resolves under this test's application.
        CasioLibFreshStart.init(RuntimeEnvironment.getApplication());
        File dir = CourseData.getDir();
        dir.mkdirs();
        for (String name : new String[] {"Course-1-header.bin", "Course-1-data.bin", "POI-1-data.bin",
                "Course-10-header.bin", "Course-10-data.bin", "POI-10-data.bin"}) {
            // Each file holds its own name as bytes, so a read can be traced to the file it came
            // from.
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
        Files.write(new File(dir, "Course-1-length.txt").toPath(), "13\n11\n".getBytes());

        // The header must be Course-1's own, not Course-10's, even though "Course-10-header.bin"
        // also starts with "Course-1".
        assertArrayEquals("Course-1-header.bin".getBytes(), CourseData.getCourseDataInfo("Course-1").mHeaderData);
        CourseData.deleteAllData("Course-1");
        String[] left = dir.list();
        // The listing is sorted so the comparison does not depend on the order of the directory
        // listing.
        Arrays.sort(left);
        // The course, POI and length files of Course-1 are gone; all three Course-10 files remain.
        assertEquals(Arrays.asList("Course-10-data.bin", "Course-10-header.bin", "POI-10-data.bin"), Arrays.asList(left));
    }
}
