package app.animation.model;

import g.annotation.a_2;
import g.annotation.f_2;
import g.annotation.o;

import java.util.List;

@o(a = "key")
public class MainlineKey {
    @a_2(a = "time")
    long time;
    @f_2(a = "object_ref", b = true)
    public List objectRefs;
    @a_2(a = "spin")
    int spin = -1;
}
