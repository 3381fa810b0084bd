package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.Map;

/**
 * Stand-in for JACOB's ActiveXComponent: the ProgID picks the plain Java stand-in of the COM
 * server (see stubs.com) instead of a registered Windows COM class.
 */
public class ActiveXComponent extends Dispatch {

    private static final Map<String, String> SERVERS = Map.of(
            "Loader.Application", "stubs.com.LoaderApplication",
            "ABBYY.PassportReaderSdk.RecognitionEngine", "stubs.com.RecognitionEngine",
            "ABBYY.PassportReaderSdk.InitParams", "stubs.com.InitParams");

    public ActiveXComponent(String progId) {
        super(create(progId));
    }

    private ActiveXComponent(Object target, boolean wrapped) {
        super(target);
    }

    private static Object create(String progId) {
        String className = SERVERS.get(progId);
        if (className == null) {
            throw new ComFailException("Can't get object clsid from progid " + progId);
        }
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ComFailException("Can't create " + progId + ": " + e);
        }
    }

    public Variant invoke(String name, Variant... args) {
        return invokeMember(name, (Object[]) args);
    }

    public Variant getProperty(String name) {
        return Dispatch.get(this, name);
    }

    public ActiveXComponent getPropertyAsComponent(String name) {
        return new ActiveXComponent(targetOf(getProperty(name).toDispatch()), true);
    }

    public void setProperty(String name, Object value) {
        invokeMember("set" + name, value);
    }
}
