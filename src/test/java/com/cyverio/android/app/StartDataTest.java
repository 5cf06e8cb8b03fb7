package com.cyverio.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.cyverio.android.host.AppHost;
import com.cyverio.android.model.TemplateInfo;
import com.cyverio.android.template.parser.TemplateOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The rules job 1 rests on: how the shipped template zip is registered. */
@RunWith(RobolectricTestRunner.class)
public class StartDataTest {

    @Test
    public void templateZipRegistersOnceInPhotoOrderAndDamagedZipNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.awaitShippedTemplate("basic");
        String zip = App.getTemplateFilePath("basic");
        // A later start that finds the copy gone copies and registers it again, as App does.
        byte[] data = Files.readAllBytes(new File(zip).toPath());
        new File(zip).delete();
        TemplateOperator.createAssetsTemplateZip(app, "basic.zip", "basic", zip);

        List<TemplateInfo> infos = App.getDBDao().getTemplateInfos();
        assertEquals(1, infos.size());
        int[] photos = infos.get(0).subLayoutList.stream().mapToInt(l -> l.photoNumber).toArray();
        assertEquals("[1, 2, 3]", Arrays.toString(photos));

        File damaged = new File(App.getTemplateDir(), "damaged.zip");
        Files.write(damaged.toPath(), Arrays.copyOf(data, data.length / 2));
        assertNull(TemplateOperator.handleNewTemplateZipFile(app, 1, "damaged", damaged.getPath(), null));
        assertEquals(1, App.getDBDao().getTemplateInfos().size());
    }
}
