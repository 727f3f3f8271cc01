// Stand-in for the net.drarano MyBatis batch plugin's parameter wrapper (no registry serves it):
// a mapper argument holding the elements that one insert statement runs for, in one JDBC batch.
package net.drarano.mybatis.batch;

import java.util.List;

import lombok.Getter;

@Getter
public class BatchParameter<T> {

    private final List<T> list;

    private BatchParameter(List<T> list) {
        this.list = list;
    }

    public static <T> BatchParameter<T> wrap(List<T> list) {
        return new BatchParameter<>(list);
    }
}
