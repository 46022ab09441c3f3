package com.teltario.microfilm.engine.filter;

import static org.junit.Assert.assertEquals;

import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.gpuimage.GPUImageTwoInputFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Every filter a layer can name is made, and its name is found again from its class. */
@RunWith(RobolectricTestRunner.class)
public class GPUFilterUtilsTest {

    @Test
    public void everyNameMakesItsFilterAndComesBackFromItsClass() {
        List<String> blends = Arrays.asList(GPUFilterUtils.FILTER_BLEND_LIST);
        for (String name : GPUFilterUtils.FILTER_LIST) {
            GPUImageFilter filter = GPUFilterUtils.createFilterByName(name);
            assertEquals(name, GPUFilterUtils.getFilterName(filter.getClass()));
            // a blend reads the layers below as its second texture; None is the plain filter
            assertEquals(name, blends.contains(name) && !name.equals("None"),
                    filter instanceof GPUImageTwoInputFilter);
        }
    }

    @Test
    public void anUnknownNameDrawsPlainly() {
        GPUImageFilter filter = GPUFilterUtils.createFilterByName("Vintage");
        assertEquals(GPUImageFilter.class, filter.getClass());
    }
}
