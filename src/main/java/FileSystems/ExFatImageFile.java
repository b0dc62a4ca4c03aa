/*
 * Wraps a disk as an AHCIDisk whose sector reads and writes can be sent into one named file on an
 * exFAT volume. The constructor gets the exFAT volume, either reused from another ExFatImageFile
 * or found by analysing the disk. It then looks the file up in the root directory. Once a file is
 * known, either found there or made by CreateFileOfSize, the command factory overrides hand out
 * ExFat read and write commands bound to it. Without a file, they fall back to the plain AHCI
 * commands.
 */
package FileSystems;

import ATADevices.AHCI.AHCIDisk;
import ATADevices.ATAChannel;
import ATADevices.ATADeviceException;
import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.WriteSectorsCommand;

import Common.Buffers.CopyBuffer;

import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;

import de.waldheinz.fs.FsFile;

import java.io.IOException;

/**
 * Presents a file on an exFAT volume as a disk. When the file exists, sector reads and writes go
 * to the file instead of the device.
 */
public class ExFatImageFile extends AHCIDisk {
    private final ExFat __ExFat;

    private String __FileName;
    private long __FileSize;
    private boolean __NewFile;
    private FsFile __File;

    private ExFatImageFile(ATAChannel channel, byte[] identifyData, String fileName, ExFat exFat) throws IOException, ATADeviceException
    {
        super(channel, identifyData);

        SetDeviceInfo(identifyData);

        try
        {
            __ExFat = exFat == null ? GetExFatOnDisk(this) : exFat;

            __FileName = fileName;
            // An existing file has its cluster chain loaded and its length taken as the image
            // size. A missing one leaves __File null, so reads and writes still go to the device
            // until CreateFileOfSize is called.
            if (__ExFat.Root().hasEntry(__FileName)) {
                __File = __ExFat.Root().getEntry(__FileName).getFile();
                __File.readAllocatedChain();
                __FileSize = __File.getLength();
                __NewFile = false;
            } else {
                __File = null;
                __FileSize = 0;
                __NewFile = true;
            }
        }
        catch (ATADeviceException e)
        {
            // On either failure the disk is stopped before the exception is rethrown, so the
            // partly built disk does not stay running.
            Stop();
            throw e;
        }
        catch (IOException e)
        {
            Stop();
            throw e;
        }
    }

    public static ExFatImageFile CreateExFatImageFile(AHCIDisk disk, String fileName) throws IOException, ATADeviceException {
        ExFat exFat = null;
        // Reusing the volume of an existing ExFatImageFile spares a new analysis of the disk for
        // each file name.
        if (disk instanceof ExFatImageFile)
            exFat = ((ExFatImageFile) disk).__ExFat;
        return new ExFatImageFile(disk.Channel(), disk.IdentifyData(), fileName, exFat);
    }

    public boolean IsNewFile() { return __NewFile; }

    public String FileName() { return __FileName; }

    public boolean HasFile() { return __File != null; }

    public long GetFileSize() { return __FileSize; }

    /**
     * After this call HasFile is true, so later commands target the file; IsNewFile keeps its
     * earlier value.
     */
    public void CreateFileOfSize(long fileSize) throws IOException {
        __File = __ExFat.GetOrCreateFile(__FileName, fileSize);
        __FileSize = fileSize;
    }

    public static ExFat GetExFatOnDisk(AHCIDisk disk) throws ATADeviceException, ExFATForeginFormatException {
        // Succeeds only when analysis finds exactly one file system and it is an ExFat. Any other
        // type fails the cast and is reported as ExFATForeginFormatException, and any other count
        // also throws.
        if (disk instanceof ExFatImageFile && ((ExFatImageFile) disk).__ExFat != null)
            return ((ExFatImageFile) disk).__ExFat;
        FileSystemsWithBootRecords fsb = DiskAnalyzer.Analyze(disk, true);
        if (fsb.FileSystems().length == 1) {
            FileSystem fs = fsb.FileSystems()[0];
            try {
                return (ExFat) fs;
            } catch (ClassCastException ex) {
                throw new ExFATForeginFormatException("No exFAT partition on disk");
            }
        }
        throw new ExFATForeginFormatException("Disk has more than one partition");
    }

    @Override
    protected ReadSectorsCommand CreateReadSectorsCommand()
    {
        // With a file present, reads come from the file at offset LBA * 512.
        if (HasFile()) {
            return new ExFatReadSectorsCommand(this, __File);
        } else {
            return super.CreateReadSectorsCommand();
        }
    }

    @Override
    protected WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        if (HasFile()) {
            // The caller's timeout is not passed to the file command, which uses its own fixed
            // one.
            if (copyBuffer == null) {
                throw new IllegalArgumentException("copyBuffer");
            }
            return new ExFatWriteSectorsCommand(this, __File, copyBuffer, LBA, LBCount);
        } else {
            return super.CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
        }
    }

    @Override
    protected WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        if (HasFile()) {
            if (byteData == null) {
                throw new IllegalArgumentException("byteData");
            }
            return new ExFatWriteSectorsCommand(this, __File, byteData, LBA, LBCount);
        } else {
            return super.CreateWriteSectorsCommand(byteData, LBA, LBCount, timeout);
        }
    }
}
