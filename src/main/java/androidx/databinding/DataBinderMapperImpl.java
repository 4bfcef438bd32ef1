package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads by this name, which the data-binding compiler generates
 * for an app: it chains the app's own mapper, com.zenvavan.glocomgo.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.zenvavan.glocomgo.DataBinderMapperImpl());
    }
}
