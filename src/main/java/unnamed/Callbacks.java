package unnamed;

import java.io.Serializable;

public class Callbacks implements Serializable{

    /**
     * Listener called with no arguments whenever a change occurs.
     */
    public interface ChangeListener{
        public void onChange();
    }

}
