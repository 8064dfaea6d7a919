/*
 * Receives a program once its description lookup has finished on a background thread.
 */
package fennerel.spelain.se.soap;

import fennerel.spelain.se.model.Program;

public interface IProgramsDetailsCallBack {
    public void onDescriptionComplete(Program data);
}
