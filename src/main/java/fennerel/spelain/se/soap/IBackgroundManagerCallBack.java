/*
 * Receives one day's program list together with the shift of that day.
 */
package fennerel.spelain.se.soap;

import java.util.List;

import fennerel.spelain.se.model.Program;

public interface IBackgroundManagerCallBack {

    public void onComplete(int dataset, List<Program> data);
}
