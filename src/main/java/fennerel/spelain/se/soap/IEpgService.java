/*
 * Program-guide source: fetches programs for a channel list or for one channel over a window of
 * server-format date strings, and fills in a program's description, reporting success as a
 * boolean.
 */
package fennerel.spelain.se.soap;

import java.util.List;

import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.Program;

public interface IEpgService {
    public List<Program> GetEpg(List<Channel> channels, String dateFrom, String dateTo, boolean filterEPGEnabled, int shift, boolean forceDownload);

    public List<Program> GetEpgOneChannel(int channelId, String dateFrom, String dateTo, boolean filterEPGEnabled, int shift, boolean forceDownload);

    public boolean GetEpg_Description(Program p);
}
