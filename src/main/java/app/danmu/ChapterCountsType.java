/*
 * Gives fastjson a concrete generic type for rebuilding nested integer maps of chapter counts.
 */
package app.danmu;

import java.util.HashMap;

public class ChapterCountsType extends DanmuRepository.TypeRef<HashMap<Integer, HashMap<Integer, Integer>>> {
    public final DanmuRepository repository;

    public ChapterCountsType(DanmuRepository repository) {
        repository.super();
        this.repository = repository;
    }
}
