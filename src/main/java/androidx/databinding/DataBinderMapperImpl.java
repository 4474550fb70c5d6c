package androidx.databinding;

/**
 * What the data-binding compiler writes for the app (no compiler runs in this build):
 * DataBindingUtil's mapper, which hands the app's layouts to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.zenrivo.easysquare.DataBinderMapperImpl());
    }
}
