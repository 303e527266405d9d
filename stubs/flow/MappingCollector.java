package flow;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.flow.FlowCollector;

import mapping.Mapper;

/** Stand-in for a Kotlin flow operator's collector: passes each value on to the downstream collector. */
public final class MappingCollector implements FlowCollector {
    public final Ref.ObjectRef holder;
    public final FlowCollector downstream;
    public final Mapper mapper;

    public MappingCollector(Ref.ObjectRef holder, FlowCollector downstream, Mapper mapper) {
        this.holder = holder;
        this.downstream = downstream;
        this.mapper = mapper;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return downstream.emit(value, continuation);
    }
}
