/*
 * Static helpers for binary buffers: big-endian conversion of ints and longs, UTF-16 text
 * decoding, byte-sequence search, prefix tests, concatenation, length-prefixed packing, bitmap
 * compression and date text conversion. intToBytes and concatBytes are the building blocks.
 * packChunks writes its header and each chunk length with intToBytes, and uses concatBytes when
 * there are no chunks. readUnicodeString uses concatBytes to put unicodeBom in front of data that
 * lacks it. The four bytes of int32Bytes act as the empty-string marker: stringToBytes returns
 * that array for null or empty input, and both UTF-16 decoders return null when they see it.
 * dateFormat and date are shared across callers, and formatTimestamp and parseDate use them only
 * under the class lock.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 一些与字节和编码有关的工具函数
 */
public final class ByteUtils {

	/* 一些常用的标记 */
	public static final byte tagCA[]    = new byte[]{0x43,0x41};
	/**
	 * Tags from tagCA through tagCx all start with byte 0x43 and differ only in the second byte.
	 * Each constant is its own array, so compare tags by content with startsWithBytes or
	 * containsSequence; == only matches the same field.
	 */
	public static final byte tagCN[]    = new byte[]{0x43,0x4E};
	public static final byte tagCP[]    = new byte[]{0x43,0x50};
	public static final byte tagCB[]    = new byte[]{0x43,0x42};
	public static final byte tagCG[]    = new byte[]{0x43,0x47};
	public static final byte tagCU[]    = new byte[]{0x43,0x55};
	public static final byte tagCL[]    = new byte[]{0x43,0x4C};
	public static final byte tagCC[]    = new byte[]{0x43,0x43};
	public static final byte tagCI[]    = new byte[]{0x43,0x49};
	public static final byte tagCS[]    = new byte[]{0x43,0x53};
	public static final byte tagCD[]    = new byte[]{0x43,0x44};
	public static final byte tagCE[]    = new byte[]{0x43,0x45};
	public static final byte tagCH[]    = new byte[]{0x43,0x48};
	public static final byte tagCJ[]    = new byte[]{0x43,0x4A};
	public static final byte tagCF[]    = new byte[]{0x43,0x46};
	public static final byte tagCR[]    = new byte[]{0x43,0x52};
	public static final byte tagC0[]    = new byte[]{0x43,0x30};
	public static final byte tagC1[]    = new byte[]{0x43,0x31};
	public static final byte tagC2[]    = new byte[]{0x43,0x32};
	public static final byte tagC3[]    = new byte[]{0x43,0x33};
	public static final byte tagC4[]    = new byte[]{0x43,0x34};
	public static final byte tagC5[]    = new byte[]{0x43,0x35};
	public static final byte tagC6[]    = new byte[]{0x43,0x36};
	public static final byte tagC7[]    = new byte[]{0x43,0x37};
	public static final byte tagC8[]    = new byte[]{0x43,0x38};
	public static final byte tagC9[]    = new byte[]{0x43,0x39};
	public static final byte tagCa[]    = new byte[]{0x43,0x61};
	public static final byte tagCb[]    = new byte[]{0x43,0x62};
	public static final byte tagCc[]    = new byte[]{0x43,0x63};
	public static final byte tagCd[]    = new byte[]{0x43,0x64};
	public static final byte tagCe[]    = new byte[]{0x43,0x65};
	public static final byte tagCf[]    = new byte[]{0x43,0x66};
	public static final byte tagCg[]    = new byte[]{0x43,0x67};
	public static final byte tagCh[]    = new byte[]{0x43,0x68};
	public static final byte tagCi[]    = new byte[]{0x43,0x69};
	public static final byte tagCj[]    = new byte[]{0x43,0x6A};
	public static final byte tagCk[]    = new byte[]{0x43,0x6B};
	public static final byte tagCl[]    = new byte[]{0x43,0x6C};
	public static final byte tagCm[]    = new byte[]{0x43,0x6D};
	public static final byte tagCn[]    = new byte[]{0x43,0x6E};
	public static final byte tagCo[]    = new byte[]{0x43,0x6F};
	public static final byte tagCp[]    = new byte[]{0x43,0x70};
	public static final byte tagCq[]    = new byte[]{0x43,0x71};
	public static final byte tagCr[]    = new byte[]{0x43,0x72};
	public static final byte tagCs[]    = new byte[]{0x43,0x73};
	public static final byte tagCt[]    = new byte[]{0x43,0x74};
	public static final byte tagCu[]    = new byte[]{0x43,0x75};
	public static final byte tagCv[]    = new byte[]{0x43,0x76};
	public static final byte tagCw[]    = new byte[]{0x43,0x77};
	public static final byte tagCx[]    = new byte[]{0x43,0x78};

	/**
	 * The blocks that follow each share a first byte (0x4C here, then 0x53, 0x41, 0x42 and so on),
	 * and within a block only the second byte differs.
	 */
	public static final byte tagLG[]    = new byte[]{0x4C,0x47};
	public static final byte tagLD[]    = new byte[]{0x4C,0x44};
    public static final byte tagLA[]    = new byte[]{0x4C,0x41};
    public static final byte tagLL[]    = new byte[]{0x4C,0x4C};
    public static final byte tagLC[]    = new byte[]{0x4C,0x43};
    public static final byte tagLX[]    = new byte[]{0x4C,0x58};
    public static final byte tagLT[]    = new byte[]{0x4C,0x54};
    public static final byte tagLB[]    = new byte[]{0x4C,0x42};
    public static final byte tagLE[]    = new byte[]{0x4C,0x45};
    public static final byte tagLF[]    = new byte[]{0x4C,0x46};

    public static final byte tagSS[]    = new byte[]{0x53,0x53};
    public static final byte tagSI[]    = new byte[]{0x53,0x49};
    public static final byte tagSO[]    = new byte[]{0x53,0x4F};
    public static final byte tagSR[]    = new byte[]{0x53,0x52};
    public static final byte tagSD[]    = new byte[]{0x53,0x44};
    public static final byte tagSX[]    = new byte[]{0x53,0x58};
    public static final byte tagSB[]    = new byte[]{0x53,0x42};
    public static final byte tagSG[]    = new byte[]{0x53,0x47};
    public static final byte tagSL[]    = new byte[]{0x53,0x4C};
    public static final byte tagSA[]    = new byte[]{0x53,0x41};
    public static final byte tagSM[]    = new byte[]{0x53,0x4D};
    public static final byte tagSN[]    = new byte[]{0x53,0x4E};
    public static final byte tagSC[]    = new byte[]{0x53,0x43};
    public static final byte tagSP[]    = new byte[]{0x53,0x50};
    public static final byte tagSE[]    = new byte[]{0x53,0x45};
    public static final byte tagSF[]    = new byte[]{0x53,0x46};
    public static final byte tagSH[]    = new byte[]{0x53,0x48};
    public static final byte tagSJ[]    = new byte[]{0x53,0x4A};
    public static final byte tagSK[]    = new byte[]{0x53,0x4B};
    public static final byte tagSQ[]    = new byte[]{0x53,0x51};
    public static final byte tagST[]    = new byte[]{0x53,0x54};
    public static final byte tagSU[]    = new byte[]{0x53,0x55};
    public static final byte tagSV[]    = new byte[]{0x53,0x56};

    /**
     * The A-letter tags use first byte 0x41, which tagA0 to tagA6 below also use.
     */
    public static final byte tagAD[]    = new byte[]{0x41,0x44};
    public static final byte tagAW[]    = new byte[]{0x41,0x57};
    public static final byte tagAR[]    = new byte[]{0x41,0x52};
    public static final byte tagAU[]    = new byte[]{0x41,0x55};
    public static final byte tagAS[]    = new byte[]{0x41,0x53};
    public static final byte tagAZ[]    = new byte[]{0x41,0x5A};
    public static final byte tagAP[]    = new byte[]{0x41,0x50};
    public static final byte tagAH[]    = new byte[]{0x41,0x48};
    public static final byte tagAM[]    = new byte[]{0x41,0x4D};
    public static final byte tagAI[]    = new byte[]{0x41,0x49};
    public static final byte tagAE[]    = new byte[]{0x41,0x45};
    public static final byte tagAF[]    = new byte[]{0x41,0x46};
    public static final byte tagAK[]    = new byte[]{0x41,0x4B};
    public static final byte tagAC[]    = new byte[]{0x41,0x43};
    public static final byte tagAG[]    = new byte[]{0x41,0x47};
    public static final byte tagAJ[]    = new byte[]{0x41,0x4A};
    public static final byte tagAN[]    = new byte[]{0x41,0x4E};
    public static final byte tagAO[]    = new byte[]{0x41,0x4F};
    public static final byte tagAQ[]    = new byte[]{0x41,0x51};
    public static final byte tagAV[]    = new byte[]{0x41,0x56};
    public static final byte tagAX[]    = new byte[]{0x41,0x58};
    public static final byte tagAY[]    = new byte[]{0x41,0x59};

    /**
     * tagA0 to tagA6 share first byte 0x41 with the letter tags just above, so a check on the
     * first byte alone cannot separate them; compare both bytes.
     */
    public static final byte tagA3[]    = new byte[]{0x41,0x33};
    public static final byte tagA0[]    = new byte[]{0x41,0x30};
    public static final byte tagA1[]    = new byte[]{0x41,0x31};
    public static final byte tagA2[]    = new byte[]{0x41,0x32};
    public static final byte tagA4[]    = new byte[]{0x41,0x34};
    public static final byte tagA5[]    = new byte[]{0x41,0x35};
    public static final byte tagA6[]    = new byte[]{0x41,0x36};

    public static final byte tagBA[]    = new byte[]{0x42,0x41};
    public static final byte tagBB[]    = new byte[]{0x42,0x42};
    public static final byte tagBC[]    = new byte[]{0x42,0x43};
    public static final byte tagBD[]    = new byte[]{0x42,0x44};
    public static final byte tagBE[]    = new byte[]{0x42,0x45};
    public static final byte tagBF[]    = new byte[]{0x42,0x46};
    public static final byte tagBG[]    = new byte[]{0x42,0x47};
    public static final byte tagBH[]    = new byte[]{0x42,0x48};
    public static final byte tagBI[]    = new byte[]{0x42,0x49};
    public static final byte tagBJ[]    = new byte[]{0x42,0x4A};
    public static final byte tagBK[]    = new byte[]{0x42,0x4B};
    public static final byte tagBL[]    = new byte[]{0x42,0x4C};
    public static final byte tagBa[]    = new byte[]{0x42,0x61};
    public static final byte tagBb[]    = new byte[]{0x42,0x62};
    public static final byte tagBc[]    = new byte[]{0x42,0x63};
    public static final byte tagBM[]    = new byte[]{0x42,0x4D};
    public static final byte tagBN[]    = new byte[]{0x42,0x4E};
    public static final byte tagBO[]    = new byte[]{0x42,0x4F};
    public static final byte tagBP[]    = new byte[]{0x42,0x50};
    public static final byte tagBQ[]    = new byte[]{0x42,0x51};
    public static final byte tagBR[]    = new byte[]{0x42,0x52};
    public static final byte tagBS[]    = new byte[]{0x42,0x53};
    public static final byte tagBT[]    = new byte[]{0x42,0x54};
    public static final byte tagBU[]    = new byte[]{0x42,0x55};
    public static final byte tagBV[]    = new byte[]{0x42,0x56};
    public static final byte tagBW[]    = new byte[]{0x42,0x57};
    public static final byte tagBX[]    = new byte[]{0x42,0x58};
    public static final byte tagBY[]    = new byte[]{0x42,0x59};
    public static final byte tagBZ[]    = new byte[]{0x42,0x5A};

    public static final byte tagBd[]    = new byte[]{0x42,0x64};
    public static final byte tagBe[]    = new byte[]{0x42,0x65};

    public static final byte tagPA[]    = new byte[]{0x50,0x41};
    public static final byte tagPI[]    = new byte[]{0x50,0x49};
    public static final byte tagPU[]    = new byte[]{0x50,0x55};
    public static final byte tagPS[]    = new byte[]{0x50,0x53};
    public static final byte tagPF[]    = new byte[]{0x50,0x46};
    public static final byte tagPB[]    = new byte[]{0x50,0x42};
    public static final byte tagPC[]    = new byte[]{0x50,0x43};
    public static final byte tagPD[]    = new byte[]{0x50,0x44};
    public static final byte tagPE[]    = new byte[]{0x50,0x45};
    public static final byte tagPG[]    = new byte[]{0x50,0x47};
    public static final byte tagPH[]    = new byte[]{0x50,0x48};
    public static final byte tagPJ[]    = new byte[]{0x50,0x4A};
    public static final byte tagPK[]    = new byte[]{0x50,0x4B};
    public static final byte tagPL[]    = new byte[]{0x50,0x4C};
    public static final byte tagPM[]    = new byte[]{0x50,0x4D};
    public static final byte tagPN[]    = new byte[]{0x50,0x4E};
    public static final byte tagPP[]    = new byte[]{0x50,0x50};
    public static final byte tagPQ[]    = new byte[]{0x50,0x51};
    public static final byte tagPR[]    = new byte[]{0x50,0x52};
    public static final byte tagPT[]    = new byte[]{0x50,0x54};
    public static final byte tagPV[]    = new byte[]{0x50,0x56};

    public static final byte tagHS[]    = new byte[]{0x48,0x53};
    public static final byte tagHR[]    = new byte[]{0x48,0x52};
    public static final byte tagHM[]    = new byte[]{0x48,0x4D};
    public static final byte tagHG[]    = new byte[]{0x48,0x47};
    public static final byte tagHE[]    = new byte[]{0x48,0x45};
    public static final byte tagHK[]    = new byte[]{0x48,0x4B};
    /**
     * tagHKVU is the only four-byte tag, and it begins with the same two bytes as tagHK. So
     * startsWithBytes(buffer, tagHK) is also true for every buffer that starts with tagHKVU; test
     * tagHKVU first when the two must be told apart.
     */
    public static final byte tagHKVU[]    = new byte[]{0x48,0x4B,0x56,0x55};

    public static final byte tagFA[]    = new byte[]{0x46,0x41};
    public static final byte tagFB[]    = new byte[]{0x46,0x42};
    public static final byte tagFC[]    = new byte[]{0x46,0x43};
    public static final byte tagFD[]    = new byte[]{0x46,0x44};
    public static final byte tagFE[]    = new byte[]{0x46,0x45};
    public static final byte tagFF[]    = new byte[]{0x46,0x46};
    public static final byte tagFG[]    = new byte[]{0x46,0x47};
    public static final byte tagFH[]    = new byte[]{0x46,0x48};
    public static final byte tagFI[]    = new byte[]{0x46,0x49};
    public static final byte tagFJ[]    = new byte[]{0x46,0x4A};
    public static final byte tagFK[]    = new byte[]{0x46,0x4B};
    public static final byte tagFL[]    = new byte[]{0x46,0x4C};
    public static final byte tagFM[]    = new byte[]{0x46,0x4D};
    public static final byte tagFN[]    = new byte[]{0x46,0x4E};
    public static final byte tagFO[]    = new byte[]{0x46,0x4F};
    public static final byte tagFP[]    = new byte[]{0x46,0x50};
    public static final byte tagFQ[]    = new byte[]{0x46,0x51};
    public static final byte tagFS[]    = new byte[]{0x46,0x53};
    public static final byte tagFR[]    = new byte[]{0x46,0x52};
    public static final byte tagFT[]    = new byte[]{0x46,0x54};

    /**
     * These digit and lower-case F tags share first byte 0x46 with tagFA to tagFT above; only the
     * second byte separates them.
     */
    public static final byte tagF1[]    = new byte[]{0x46,0x31};
    public static final byte tagF2[]    = new byte[]{0x46,0x32};
    public static final byte tagF3[]    = new byte[]{0x46,0x33};
    public static final byte tagF4[]    = new byte[]{0x46,0x34};
    public static final byte tagF5[]    = new byte[]{0x46,0x35};
    public static final byte tagF6[]    = new byte[]{0x46,0x36};
    public static final byte tagF7[]    = new byte[]{0x46,0x37};
    public static final byte tagF8[]    = new byte[]{0x46,0x38};
    public static final byte tagF9[]    = new byte[]{0x46,0x39};
    public static final byte tagFa[]    = new byte[]{0x46,0x61};
    public static final byte tagFb[]    = new byte[]{0x46,0x62};
    public static final byte tagFc[]    = new byte[]{0x46,0x63};
    public static final byte tagFd[]    = new byte[]{0x46,0x64};
    public static final byte tagFe[]    = new byte[]{0x46,0x65};
    public static final byte tagFf[]    = new byte[]{0x46,0x66};
    public static final byte tagFg[]    = new byte[]{0x46,0x67};
    public static final byte tagFh[]    = new byte[]{0x46,0x68};

    public static final byte tagMI[]    = new byte[]{0x4D,0x49};
    public static final byte tagMR[]    = new byte[]{0x4D,0x52};
    public static final byte tagML[]    = new byte[]{0x4D,0x4C};
    public static final byte tagMB[]    = new byte[]{0x4D,0x42};
    public static final byte tagMO[]    = new byte[]{0x4D,0x4F};
    public static final byte tagMT[]    = new byte[]{0x4D,0x54};
    public static final byte tagMM[]    = new byte[]{0x4D,0x4D};
    public static final byte tagMC[]    = new byte[]{0x4D,0x43};
    public static final byte tagMA[]    = new byte[]{0x4D,0x41};
    public static final byte tagMD[]    = new byte[]{0x4D,0x44};
    public static final byte tagME[]    = new byte[]{0x4D,0x45};
    public static final byte tagMN[]    = new byte[]{0x4D,0x4E};
    public static final byte tagMF[]    = new byte[]{0x4D,0x46};
    public static final byte tagMS[]    = new byte[]{0x4D,0x53};
    public static final byte tagMG[]    = new byte[]{0x4D,0x47};
    public static final byte tagMH[]    = new byte[]{0x4D,0x48};
    public static final byte tagMJ[]    = new byte[]{0x4D,0x4A};
    public static final byte tagMK[]    = new byte[]{0x4D,0x4B};
    public static final byte tagM0[]    = new byte[]{0x4D,0x30};
    public static final byte tagM1[]    = new byte[]{0x4D,0x31};
    public static final byte tagM2[]    = new byte[]{0x4D,0x32};
    public static final byte tagM3[]    = new byte[]{0x4D,0x33};

    public static final byte tagUI[]    = new byte[]{0x55,0x49};
    public static final byte tagUR[]    = new byte[]{0x55,0x52};
    public static final byte tagUL[]    = new byte[]{0x55,0x4C};
    public static final byte tagUB[]    = new byte[]{0x55,0x42};
    public static final byte tagUA[]    = new byte[]{0x55,0x41};
    public static final byte tagUC[]    = new byte[]{0x55,0x43};
    public static final byte tagUP[]    = new byte[]{0x55,0x50};
    public static final byte tagUM[]    = new byte[]{0x55,0x4D};
    public static final byte tagUT[]    = new byte[]{0x55,0x54};
    public static final byte tagUD[]    = new byte[]{0x55,0x44};
    public static final byte tagUE[]    = new byte[]{0x55,0x45};
    public static final byte tagUH[]    = new byte[]{0x55,0x48};
    public static final byte tagUS[]    = new byte[]{0x55,0x53};
    public static final byte tagUG[]    = new byte[]{0x55,0x47};
    public static final byte tagUF[]    = new byte[]{0x55,0x46};
    public static final byte tagUN[]    = new byte[]{0x55,0x4E};
    public static final byte tagUO[]    = new byte[]{0x55,0x4F};
    public static final byte tagU0[]    = new byte[]{0x55,0x30};
    public static final byte tagU1[]    = new byte[]{0x55,0x31};
    public static final byte tagU2[]    = new byte[]{0x55,0x32};
    public static final byte tagU3[]    = new byte[]{0x55,0x33};
    public static final byte tagU4[]    = new byte[]{0x55,0x34};
    public static final byte tagU5[]    = new byte[]{0x55,0x35};
    public static final byte tagU6[]    = new byte[]{0x55,0x36};
    public static final byte tagU7[]    = new byte[]{0x55,0x37};
    public static final byte tagU8[]    = new byte[]{0x55,0x38};
    public static final byte tagU9[]    = new byte[]{0x55,0x39};
    public static final byte tagUJ[]    = new byte[]{0x55,0x4A};
    public static final byte tagUK[]    = new byte[]{0x55,0x4B};
    public static final byte tagUQ[]    = new byte[]{0x55,0x51};

    /**
     * tagURAlt holds the same two bytes as tagUR, so startsWithBytes and containsSequence give
     * identical results for both. Only an == check on the array reference distinguishes them.
     */
    public static final byte tagURAlt[]    = new byte[]{0x55,0x52};

    public static final byte tagEA[]    = new byte[]{0x45,0x41};
    public static final byte tagEI[]    = new byte[]{0x45,0x49};
    public static final byte tagEO[]    = new byte[]{0x45,0x4F};
    public static final byte tagEB[]    = new byte[]{0x45,0x42};
    public static final byte tagES[]    = new byte[]{0x45,0x53};
    public static final byte tagER[]    = new byte[]{0x45,0x52};
    public static final byte tagEC[]    = new byte[]{0x45,0x43};
    public static final byte tagEM[]    = new byte[]{0x45,0x4D};
    public static final byte tagEF[]    = new byte[]{0x45,0x46};
    public static final byte tagED[]    = new byte[]{0x45,0x44};
    public static final byte tagEE[]    = new byte[]{0x45,0x45};

    public static final byte tagVA[]    = new byte[]{0x56,0x41};
    public static final byte tagVB[]    = new byte[]{0x56,0x42};
    public static final byte tagVC[]    = new byte[]{0x56,0x43};
    public static final byte tagVD[]    = new byte[]{0x56,0x44};
    public static final byte tagVI[]    = new byte[]{0x56,0x49};
    public static final byte tagVR[]    = new byte[]{0x56,0x52};
    public static final byte tagVM[]    = new byte[]{0x56,0x4D};
    public static final byte tagVT[]    = new byte[]{0x56,0x54};
    public static final byte tagVS[]    = new byte[]{0x56,0x53};
    public static final byte tagVE[]    = new byte[]{0x56,0x45};
    public static final byte tagVF[]    = new byte[]{0x56,0x46};

    public static final byte tagGA[]    = new byte[]{0x47,0x41};
    public static final byte tagGB[]    = new byte[]{0x47,0x42};
    public static final byte tagGC[]    = new byte[]{0x47,0x43};
    public static final byte tagGD[]    = new byte[]{0x47,0x44};
    public static final byte tagGE[]    = new byte[]{0x47,0x45};

    /**
     * These are big-endian four-byte ints: readInt gives 1, 32 and 0 for int1Bytes, int32Bytes and
     * int0Bytes, and intToBytes(32) has the same contents as int32Bytes. int32Bytes is the array
     * stringToBytes returns for null or empty input, and the value both UTF-16 decoders map to
     * null.
     */
    public static  final byte int1Bytes[] = new byte[]{0x00, 0x00, 0x00, 0x01};
    public static final byte int32Bytes[] = new byte[]{0x00, 0x00, 0x00, 0x20};
    public static  final byte int0Bytes[] = new byte[]{0x00, 0x00, 0x00, 0x00};
    /** An empty array, under the two names the handlers use. */
    public static final byte EMPTY_BYTES[] = new byte[0];
    /**
     * emptyBytes refers to the very same array as EMPTY_BYTES, so emptyBytes == EMPTY_BYTES is
     * true and either name works in identity checks.
     */
    public static final byte emptyBytes[] = EMPTY_BYTES;
	/**
	 * FF FE is the UTF-16 little-endian byte-order mark; with it in front, Java's Unicode charset
	 * decodes the following bytes as little-endian. Both decoders test for it and prepend it when
	 * it is absent.
	 */
	public static  final byte unicodeBom[] = new byte[]{(byte) 0xff, (byte) 0xfe};

	/**
	 * SimpleDateFormat is not thread-safe, so formatTimestamp and parseDate synchronize around it.
	 * It uses the default locale and time zone.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * formatTimestamp overwrites this Date with setTime on each call instead of allocating a new
	 * one. Only touch it while holding the ByteUtils class lock, as formatTimestamp does.
	 */
	public static Date date = new Date();

	/**
	 * 将字节数组(4字节)转换成int
	 */
	public static int readInt(byte[] aBuffer) {
		// Reads the first four bytes big-endian and ignores any after the fourth. aBuffer needs at
		// least four bytes or an ArrayIndexOutOfBoundsException is thrown.
		int retVal = 0;
		for (int i = 0; i < 4; i++) {
			// Masking with 0xFF stops a negative byte from sign-extending over the bits already
			// shifted in. For [0,0,1,-1] the result is (1 << 8) | 255 = 511, whereas without the
			// mask the -1 would set every bit.
			retVal = (retVal << 8) | (aBuffer[i] & 0xFF);
		}
		return retVal;
	}

	/**
	 * 将字节数组(4字节)转换成int
	 */
	public static int readIntAt(byte[] aBuffer, int index) {
		// Does the same big-endian read as readInt but starts at index; needs index >= 0 and index
		// + 4 <= aBuffer.length. For example, index 2 on [9,9,0,0,0,5] reads 0,0,0,5 and returns
		// 5.
		int retVal = 0;
		for (int i = index; i < index + 4; i++) {
			retVal = (retVal << 8) | (aBuffer[i] & 0xFF);
		}
		return retVal;
	}

	/**
	 * 将指定的字节(utf-16)转换为String
	 */
    public static String decodeUnicodeString(byte[] d, int start, int len) {
        // Stays null when the bytes are the empty-string marker or when decoding throws.
        String result = null;

        // Skips decoding only when the range is exactly four bytes equal to int32Bytes (00 00 00
        // 20). The same four bytes inside a longer range are decoded as text.
        if (!(len == 4 && d[start+3] == 0x20 && d[start] == 0x00 && d[start+1] == 0x00 && d[start+2] == 0x00)) {
            // Reads d[start] and d[start+1] before anything else, so d must hold at least two
            // bytes from start whatever len is, and start+len must lie within d.
            boolean hasBom = d[start] == (byte)0xff && d[start+1] == (byte)0xfe;
            byte[] bytes = null;
            // Without a byte-order mark, a copy of len+2 bytes is built with unicodeBom in front,
            // so the decoder reads the data as little-endian UTF-16 rather than using its own
            // default. For example, bytes 41 00 become FF FE 41 00.
            if (!hasBom) {
                bytes = new byte[len+2];
                System.arraycopy(unicodeBom, 0, bytes, 0, 2);
                System.arraycopy(d, start, bytes, 2, len);
            }
            try {
                if (hasBom) {
                    // When a mark is already present, the range is decoded in place; the decoder
                    // consumes the mark, so it does not appear in the returned text.
                    result = new String(d, start, len, "Unicode");
                } else {
                    result = new String(bytes, "Unicode");
                }
            } catch (Exception e) {
                // Any decoding exception is printed and the method returns null, the same result
                // as for the marker.
                e.printStackTrace();
            }
        }
        return result;
    }

	/**
	 * 检测 sequence 是否包含在 source 中
	 */
    public static boolean containsSequence(byte[] source, byte[] sequence, int maxLength) {
        // Stays false when either array is null.
        boolean result = false;
        if (source != null && sequence != null) {
            // maxLength limits the search to the first maxLength bytes of source; values above
            // source.length are clamped to it.
            if (maxLength > source.length) maxLength = source.length;
            int sequenceLength = sequence.length;

            // Also covers a negative maxLength and a sequence longer than the searched range: both
            // return false without scanning.
            if (maxLength < sequenceLength) return result; // 查找长度不能小于目标长度

            // Tries start positions 0..maxLength-sequenceLength. For example, maxLength 6 with a
            // 2-byte sequence tries positions 0 to 4.
            for (int i =0; i <= maxLength-sequenceLength; i++) {
                // A start position is checked further only when its first byte matches. sequence
                // must hold at least one byte, because sequence[0] is read here.
                if (source[i] == sequence[0]) {
                    boolean match = true;
                    for (int j=1; j < sequenceLength; j++) {
                        // Compares the remaining bytes and drops this start at the first mismatch.
                        // The first full match returns true at once, so later positions are not
                        // examined.
                        if (source[j+i] != sequence[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return true;
                }
            }

        } // end of outer if
        return result;
    }
	
	/**
	 * 将 int 转换为字节数组，并且长度为4个字节
	 * eg.268435456 -> [16, 0, 0, 0]
	 */
    public static byte[] intToBytes(int n) {
        // Writes big-endian, so byte i takes the bits starting at (3 - i) * 8. 258 gives [0,0,1,2]
        // and -1 gives [-1,-1,-1,-1], and readInt turns either back into the same int.
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (n >>> ((4 - i - 1) * 8));
        }
        return bytes;
    }

	/**
	 * 将一个 int 和多个字节数组打包。
	 * 前四个字节为总长度, 接着四个字节为 n, 之后每个数组前带四个字节的长度
	 * eg. n = 16, tag1 = [67,67], tag2 = [76,67] -->
	 * [0,0,0,20,0,0,0,16,0,0,0,2,67,67,0,0,0,2,76,67]
	 *
     * @param n int
     * @param tags ArrayList tags
     * @return byte[]
     */
	public static byte[] packChunks(int n, ArrayList tags) {
		// n becomes the second four-byte field, right after the total length.
		byte[] tagBytes = intToBytes(n);
		byte[] result;
		// With null or empty tags the result is just the eight-byte header; for n = 16 that is
		// [0,0,0,8,0,0,0,16].
		if (tags == null || tags.size() <= 0) {
			result = concatBytes(intToBytes(8), tagBytes);
		}
		else {
			int extraLength = 0;
			int size = tags.size();
			for (int i=0; i < size; i++) {
				// Every element must be a byte[]: anything else throws ClassCastException, and a
				// null element throws NullPointerException.
				extraLength += ((byte[])tags.get(i)).length;
			}
			// The total counts its own four-byte field, the four bytes of n, and for each chunk
			// four length bytes plus the payload. In the documented example this is 8 + 4 + 2*4 =
			// 20.
			int totalLength = (8 + extraLength + size * 4);

			result = new byte[totalLength];
			// The first field is the total length including itself, written before any chunk.
			System.arraycopy(intToBytes(totalLength), 0, result, 0, 4);
			System.arraycopy(tagBytes, 0, result, 4, 4);

			// index is the next free byte. Each chunk moves it by 4 + chunk length, and after the
			// loop it equals totalLength.
			int index = 8;
			size = tags.size();
			for (int i = 0; i < size; i++) {
				byte[] target = (byte[])tags.get(i);
				byte[] lengthBytes = intToBytes(target.length);
				System.arraycopy(lengthBytes, 0, result, index, 4);
				index += 4;
				System.arraycopy(target, 0, result, index, target.length);
				index += target.length;
			}
		}
		return result;
	}

	/**
	 * 将 long 转为字节数组，并且长度为8个字节
	 * eg. 68719476736 -> [0,0,0,16,0,0,0,0]
	 *
     * @param n long
     * @return byte[]
     */
    public static byte[] longToBytes(long n) {
		// Works big-endian like intToBytes, over eight bytes: byte i takes the bits starting at (7
		// - i) * 8. So readLong(longToBytes(x), 0) returns x.
		byte[] bytes = new byte[8];
		for (int i=0; i < 8; i++) {
			bytes[i] = (byte)(n >>> ((8 - i - 1) * 8));
		}
		return bytes;
	}

	/**
	 * 将 Bitmap 压缩
	 * 返回压缩后的字节数组
	 *
     * @param bitmap       Bitmap to compress
     * @param format       Bitmap compress format -> CompressFormat
     * @param quality      Bitmap compress quality
     * @return byte[]
     */
    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        // The whole compressed image is collected in memory before being returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality goes straight to Bitmap.compress, which takes 0 to 100 and disregards it for
        // lossless formats such as PNG. bitmap must not be null.
        bitmap.compress(format, quality, out);
        byte[] result = out.toByteArray();

        try {
            // Closing a ByteArrayOutputStream has no effect, so the byte copy taken above stays
            // valid.
            out.close();
        } catch (IOException e) {
        }

        return result;
    }
	
	/**
	 * 将字符串转换成字节数组, 空字符串返回 int32Bytes
	 */
    public static byte[] stringToBytes(String input) {
        byte[] result;
        // An empty string is handled the same way as null.
        if (input != null && input.length() > 0) {
            try {
                // getBytes uses the platform default charset, so the result length can differ from
                // input.length() for non-ASCII text.
                result = input.getBytes();
            } catch (Exception e) {
                result = int32Bytes;
            }
        } else {
            // Returns the shared int32Bytes array itself, not a copy; readInt on it gives 32.
            result = int32Bytes;
        }
        return result;
    }

	/**
	 * 拼接两个字节数组
	 *
     * @param a byte[] a
     * @param b byte[] b
     * @return byte[]
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result;
        // When one side is null, the other array itself is returned rather than a copy, so writing
        // to the result writes to that argument. Both null yields null.
        if (a == null) {
            result = b;
        } else if (b == null) {
            result = a;
        } else {
            int aLength = a.length;
            int bLength = b.length;
            // A new array is allocated only when both arrays are present; for example, [1,2] and
            // [3] give [1,2,3].
            result = new byte[aLength + bLength];

            System.arraycopy(a, 0, result, 0, aLength);
            System.arraycopy(b, 0, result, aLength, bLength);
        }
        return result;
    }

	/**
	 * 将一个字节数组(8字节) 转为 long
	 * eg. [0, 0, 0, 16, 0, 0, 0, 0] -> 68719476736
	 *
     * @param d      byte[]
     * @param start  int
     * @return long
     */
	public static long readLong(byte[] d, int start) {
		// Needs start + 8 <= d.length. Each step shifts left by 8 and ORs in the next byte masked
		// with 0xFF, so negative bytes do not sign-extend; [0,0,0,0,0,0,1,-1] gives 511.
		long result = 0;
		for (int i = start; i < start+8; i++) {
			result = (result << 8) | (d[i] & 0xFF);
		}
		return result;
	}

	/**
	 * long 类型 的 date 转换为 string
	 *
     * @param date date
     * @return String
     */
    public static synchronized String formatTimestamp(long date) {
		// date is milliseconds since the epoch. The parameter hides the static field, which is why
		// the ByteUtils.date qualifier is needed here.
		ByteUtils.date.setTime(date);
		return dateFormat.format(ByteUtils.date);
	}


	/**
     * 将byte[]转为String
     *
     * @param d byte[]
     * @return String
     */
    public static String readUnicodeString(byte[] d) {
		String result = null;
		// 如果字符串为空，则长度固定为4 [0, 0, 0, 32]
		if (!(d.length == 4 && d[3] + (d[0] + d[1] + d[2]) * 256 == 32)) {
			byte[] bytes;
			// 如果头两位字节为为0xff and 0xfe
			if (d[0] == (byte)0xff && d[1] == (byte)0xfe) {
				// An existing mark is kept; the decoder consumes it, so it is not part of the
				// result.
				bytes = d;
			} else {
				// Otherwise a new array is built with unicodeBom in front, so the data is decoded
				// as little-endian UTF-16.
				bytes = concatBytes(unicodeBom, d);
			}
			try {
				result = new String(bytes, "Unicode");
			} catch (Exception e) {
				// A decoding failure is printed and null is returned.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 判断字符串是否为空
	 *
     * @param aString String
     * @return boolean
     */
    public static boolean isNullOrEmpty(String aString) {
		// Only null and the zero-length string count as empty; a string of one space returns
		// false.
		return aString == null || aString.equals("");
	}
	
	/* 判断一个字节数组是否以另外一个字节数组开头 */
	public static boolean startsWithBytes(byte[] b, byte[] target) {
		boolean result = false;
		// Null on either side gives false.
		if (b != null && target != null) {
			// A target longer than b gives false. An empty target gives true, since the loop never
			// runs.
			if (target.length <= b.length) {
				result = true;
				for (int i = 0; i < target.length; i++) {
					// Stops at the first differing byte. For example, b = [1,2,3] gives true with
					// target [1,2] and false with [1,3].
					if (b[i] != target[i]) {
						result = false; break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Parses text in the dateFormat pattern under the same class lock as formatTimestamp. Any
	 * failure, null input included, returns a new Date holding the current time instead of
	 * throwing, so callers cannot tell a bad string from the present moment.
	 */
	public static synchronized Date parseDate(String aDate) {
		Date result;
		try {
			result = dateFormat.parse(aDate);
		} catch (Exception e) {
			result = new Date();
		}
		return  result;
	}
}
