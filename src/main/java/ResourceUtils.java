/*
 * Loads game data from JAR resources and the record store, and draws tiles and bitmap text from
 * it. Most resource files are read whole into memory and parsed with readInt, readShort and
 * readString, which take little-endian numbers and single-byte characters. The results go into
 * shared static tables: frame tables, per-tileset pixel data, localized strings and the map from
 * level to tileset. A tileset image is loaded by the first acquireTileSet and dropped when
 * releaseTileSet brings its count down, while text drawing and measuring read currentTileSet and
 * letterSpacing, so those must be set first. Saving writes through outputStream into outputBuffer
 * and then calls saveRecord; loading calls openRecord and then readInputInt or readInputByte.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Загрузчик данных из ресурсов и рмс (таблицы кадров, таблицы данных, локализация, тайлы и многое другое)
 */
public final class ResourceUtils
{
   /**
    * У каждого тайлсета есть счетчик ссылок на него.
    */
   private static Hashtable refCounts = new Hashtable(20);
   
   /**
    * Все таблицы тайлсетов.
    */
   public static Hashtable levels = new Hashtable(20);
   
   /**
    * Текущий тайлсет.
    */
   public static SpriteSheet currentTileSet = null;
   
   /**
    * Рандомайзер.
    */
   private static long randomSeed;

   /**
    * Строки на текущем языке (загружено из файла локализации).
    */
   public static String[] strings;
   
   /**
    * Текущий язык игры.
    */
   public static String language;
   
   /**
    * Список доступных языков.
    */
   public static String[] languages = new String[1];
   
   static
   {
      // The list holds only "ru" at start; initLanguage sets any entry whose .str file is missing
      // to null, so callers may find null slots.
      languages[0] = "ru";
   };

   /**
    * Поток ввода данных из рмс.
    */
   public static DataInputStream inputStream;
   
   /**
    * Поток вывода данных в рмс.
    */
   public static DataOutputStream outputStream;
   
   /**
    * Буфер для выходного потока.
    */
   public static ByteArrayOutputStream outputBuffer;

   /**
    * Таблицы кадров.
    */
   private static Hashtable frameTables;
   
   /**
    * Последний загруженный формат тайлсета.
    */
   private static int format = -1;
   
   /**
    * Таблица доп-данных тайлсетов.
    */
   private static Hashtable dataTable;

   /**
    * Координата x дополнительной области отсечения рисования.
    */
   public static int clipX;
   
   /**
    * Координата y дополнительной области отсечения рисования.
    */
   public static int clipY;
   
   /**
    * Ширина дополнительной области отсечения рисования.
    */
   public static int clipWidth;
   
   /**
    * Высота дополнительной области отсечения рисования.
    */
   public static int clipHeight;
   
   /**
    * true, если действует дополнительная область отсечения рисования.
    */
   public static boolean clipEnabled = false;

   /**
    * Высота строки для каждого набора символов.
    */
   public static byte[] letterSpacing;

   /**
    * Умножение чисел с фиксированной точкой (масштаб 100) с округлением.
    */
   public static int multiplyRounded(int a, int b)
   {
      // Two values scaled by 100 give a product scaled by 10000, so the result has to be divided
      // by 100 again; the long keeps a * b from overflowing int.
      long m = (long)a * b;
      // The product is scaled by 100 once more so that adding or subtracting 5000 before dividing
      // by 10000 rounds half away from zero: 150 * 250 (1.50 * 2.50) gives 37500, then (3750000 +
      // 5000) / 10000 = 375, that is 3.75; with -150 the negative branch gives -375.
      return (int)((m * 100 >= 0) ? (m * 100 + 5000) / 10000 : (m * 100 - 5000) / 10000);
   }

   /**
    * Деление чисел с фиксированной точкой (масштаб 100) с округлением.
    */
   public static int divideRounded(int a, int b)
   {
      // The quotient is first taken at scale 100000, three digits finer than needed, so those
      // digits can be rounded away; the long keeps a * 100000 from overflowing, and a zero b
      // throws ArithmeticException.
      long m = ((long)a * 100000 / b);
      // Adding or subtracting 500 before dividing by 1000 rounds half away from zero: 100 / 300
      // (1.00 / 3.00) gives m = 33333, then (33333 + 500) / 1000 = 33, that is 0.33.
      return (int)((m >= 0) ? (m + 500) / 1000 : (m - 500) / 1000);
   }

   /**
    * Открыть файл для чтения.
    */
   public static DataInputStream openStream(String filePath)
   {
      // The whole resource is copied into a byte array first, so the returned stream reads from
      // memory and holds no resource handle; the result is null when readResourceBytes gives null
      // or anything throws.
      DataInputStream is = null;

      try
      {
         byte[] raw = readResourceBytes(filePath);
   
         if (raw == null)
         {
            return null;
         }
   
         ByteArrayInputStream bais = new ByteArrayInputStream(raw);
         is = new DataInputStream(bais);
      }
      catch (Exception e)
      {
      }

      return is;
   }

   /**
    * Читает Hashtable из потока: (int) число записей, затем для каждой записи
    * ключ (того же типа, что keyType) и строковое значение.
    */
   public static Hashtable readHashtable(DataInputStream nis, Object keyType) throws IOException
   {
      // The count sizes the table up front. Keys are Integer when keyType is an Integer and String
      // when it is a String; only the class of keyType matters, never its value.
      int hashSz = readInt(nis);
      Hashtable ht = new Hashtable(hashSz);

      for (int i = 0; i < hashSz; i++)
      {
         Object key = null;

         if (keyType instanceof Integer)
         {
            key = new Integer(readInt(nis));
         }
         else if (keyType instanceof String)
         {
            key = readString(nis);
         }

         String value = readString(nis);

         ht.put(key, value);
      }

      return ht;
   }

   /**
    * Перекодировать символ из windows-1251 в Unicode (Ё и ё заменяются на Е и е).
    */
   private static char decodeChar(int in)
   {
      if (in >= 0xC0 && in <= 0xFF)
      {
         in += 0x410 - 0xC0;
      }
      else
      {
         switch (in)
         {
            case 0xA8: in = 0x415; break;
            case 0xB8: in = 0x435; break;
            case 0xB9: in = 0x2116; break;
         }
      }         
      return (char)in;
   }
   
   /**
    * Отрисовать тайл с индексом tileOffset из тайлсета tileSet в координатах (x,y).
    */
   public static void drawTile(Graphics g, SpriteSheet tileSet, int tileOffset, int x, int y)
   {
      // tileOffset must be inside regions and name a non-null entry; the Region gives the source
      // rectangle inside the tileset image.
      Region reg = tileSet.regions[tileOffset];
      // Clipping uses the fixed rectangle (0, 0, 176, 220) plus the extra area when clipEnabled,
      // and drawClipped leaves the Graphics clip set to that fixed rectangle afterwards.
      drawClipped(g, tileSet.image, x, y, reg.x, reg.y, reg.width, reg.height, 0, 0, 176, 220);
   }

   /**
    * Выставить дополнительную область отсечения рисования согласно переданным параметрам.
    */
   public static void setClipRect(int x, int y, int width, int height)
   {
      // The rectangle is stored in the static fields and applied by drawClipped to every tile and
      // glyph until resetClip; it can only narrow the rectangle passed to each draw, never widen
      // it.
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      clipEnabled = true;
   }

   /**
    * Отключить дополнительную область отсечения рисования.
    */
   public static void resetClip()
   {
      // Only the flag is cleared; the stored coordinates stay, but drawClipped ignores them while
      // the flag is false.
      clipEnabled = false;
   }

   /**
    * Читает целое из nis как размер разбираемой строки, потом читает и возвращает строку размера целого.
    */
   public static String readString(DataInputStream nis) throws IOException
   {
      // The length is a little-endian int from readInt, followed by one byte per character decoded
      // from windows-1251, so a string takes 4 + length bytes; a length of 0 gives the empty
      // string.
      int strLen = readInt(nis);
      char[] str = new char[strLen];

      for (int i = 0; i != strLen; i++)
      {
         str[i] = decodeChar(nis.read());
      }

      return new String(str);
   }

   /**
    * Возвращает попавшееся целое в обратном порядке байт.
    */
   public static int readInt(DataInputStream nis) throws IOException
   {
      // DataInputStream.readInt reads big-endian, so the four bytes are swapped to give a
      // little-endian value: bytes 01 00 00 00 read as 0x01000000 and come out as 1. The & 0xFF
      // after each shift drops the sign bits that >> copies in.
      int tmp = nis.readInt();

      return ((tmp & 0xFF) << 24) | (((tmp >> 8) & 0xFF) << 16) | (((tmp >> 16) & 0xFF) << 8) | ((tmp >> 24) & 0xFF);
   }

   /**
    * Возвращает попавшийся short в обратном порядке байт.
    */
   public static short readShort(DataInputStream nis) throws IOException
   {
      // Same swap for 16 bits: bytes 34 12 read as 0x3412 and return 0x1234; the cast keeps the
      // sign, so bytes FF 80 give 0x80FF as a negative short.
      short tmp = nis.readShort();

      return (short)(((tmp & 0xFF) << 8) | ((tmp >> 8) & 0xFF));
   }

   /**
    * Возвращает таблицу кадров с ключом worldName
    */
   public static Hashtable getFrameTable(String worldName)
   {
      // Gives the per-world table from loadFrameTables, mapping frame names to int arrays, or null
      // for an unknown world; call it only after a load, since frameTables is null until then.
      return (Hashtable)(frameTables.get(worldName));
   }

   /**
    * Загружает таблицы кадров из файла tableFile.
    * Формат файла:
    * (int) число таблиц
    * для каждой таблицы:
    *   (string) имя таблицы
    *   (int)    число кадров
    *   для каждого кадра:
    *     (int)    тип кадра
    *     (string) имя кадра
    *     (int)    propX
    *     (int)    propY
    *     далее данные, зависящие от типа кадра
    */	
   public static void loadFrameTables(String tableFile)
   {
      // Old tables are dropped first, so a missing file leaves frameTables null instead of holding
      // the previous tables; a read error partway keeps the tables already finished.
      clearFrameTables();

      try
      {
         DataInputStream nis = openStream(tableFile);
		   
         if (nis != null)
         {
            int tableCount = readInt(nis);
            frameTables = new Hashtable(tableCount);

            for (int i = 0; i < tableCount; i++)
            {
               String worldName = readString(nis);
               int frameCount = readInt(nis);
               Hashtable ht = new Hashtable(frameCount);

               for (int j = 0; j < frameCount; j++)
               {
                  int[] newFrame = null;
                  
                  int frameType = readInt(nis);
                  String frameName = readString(nis);

                  int propX = readInt(nis);
                  int propY = readInt(nis);
		   
                  // Every frame array holds type, propX and propY in slots 0 to 2, filled after
                  // the switch. Type 1 has nothing more, type 2 adds one int at slot 3, type 3
                  // adds two at slots 3 and 4, and types 4 and 5 hold counts, list offsets and
                  // packed points.
                  switch (frameType)
                  {
                     case 1:
                        newFrame = new int[3];
                        break;
                     case 2:
                     case 3:
                     {
                        newFrame = new int[(frameType == 2) ? 4 : 5];
                        newFrame[3] = readInt(nis);
                        
                        if (frameType == 3)
                        {
                           newFrame[4] = readInt(nis);
                        }
                        break;
                     }
                     case 4:
                     {
                        // Type 4 reads a flag, the ПП count and its points, then, only when the
                        // flag is nonzero, the PS count and its points; each point is two
                        // little-endian shorts packed into one int by packShorts.
                        int hasScrews = readInt(nis);
                        int constAbsPantsCount = readInt(nis); 
                        int constAbsPantsOffset[] = new int[constAbsPantsCount];

                        // загружаем ПП
                        for (int k = 0; k < constAbsPantsCount; k++)
                        {
                           constAbsPantsOffset[k] = packShorts(readShort(nis), readShort(nis));
                        }

                        // загружаем PS, если они есть
                        int constAbsScrewsCount = 0;
                        int constAbsScrewsOffset[] = null;

                        if (hasScrews != 0)
                        {
                           constAbsScrewsCount = readInt(nis);
                           constAbsScrewsOffset = new int[constAbsScrewsCount];
                           
                           for (int k = 0; k < constAbsScrewsCount; k++)
                           {
                              constAbsScrewsOffset[k] = packShorts(readShort(nis), readShort(nis));
                           }
                        }
                           
                        // Slots 0 to 7 form the header, ПП points start at slot 8 and PS points
                        // follow right after them. Example: 2 ПП and 3 PS give length 13, ПП at 8
                        // and 9, PS at 10 to 12, and slot 7 set to 10.
                        newFrame = new int[8 + constAbsPantsCount + 
                           ((hasScrews != 0) ? constAbsScrewsCount : 0)];
                        
                        // [4] - флаг PS, [5] - число ПП, [6] - число PS, [7] - смещение PS (-1, если их нет)
                        newFrame[7] = -1;
                        newFrame[6] = constAbsScrewsCount;
                        newFrame[4] = hasScrews;
                        newFrame[5] = constAbsPantsCount;
                        System.arraycopy(constAbsPantsOffset, 0, newFrame, 8, constAbsPantsCount);
                        int offset = 8 + constAbsPantsCount;

                        if (hasScrews != 0)
                        {
                           newFrame[7] = offset;
                           System.arraycopy(constAbsScrewsOffset, 0, newFrame, offset, constAbsScrewsCount);
                        }
                        break;
                     }
                     case 5:
                     {
                        // Type 5 reads the X flag, the Y flag and a parameter that is stored as
                        // is, then the XY count and its points, then the X list and the Y list in
                        // that order, each present only when its flag is nonzero.
                        final int hasScrewsX = readInt(nis);
                        final int hasPantsY = readInt(nis);
                        final int frameParam = readInt(nis);
                        final int constAbsPantsCountXY = readInt(nis);
                        final int constAbsPantsOffsetXY[] = new int[constAbsPantsCountXY];

                        // загружаем XY-ПП
                        for (int k = 0; k < constAbsPantsCountXY; k++)
                        {
                           constAbsPantsOffsetXY[k] = packShorts(readShort(nis), readShort(nis));
                        }

                        int constAbsScrewsCountX = 0;
                        int constAbsScrewsOffsetX[] = null;

                        // загружаем X-точки, если они есть
                        if (hasScrewsX != 0)
                        {
                           constAbsScrewsCountX = readInt(nis);
                           constAbsScrewsOffsetX = new int[constAbsScrewsCountX];
                           
                           for (int k = 0; k < constAbsScrewsCountX; k++)
                           {
                              constAbsScrewsOffsetX[k] = packShorts(readShort(nis), readShort(nis));
                           }
                        }

                        int constAbsPantsCountY = 0;
                        int constAbsPantsOffsetY[] = null;

                        // загружаем Y-точки, если они есть
                        if (hasPantsY != 0)
                        {
                           constAbsPantsCountY = readInt(nis);
                           constAbsPantsOffsetY = new int[constAbsPantsCountY];
                           
                           for (int k = 0; k < constAbsPantsCountY; k++)
                           {
                              constAbsPantsOffsetY[k] = packShorts(readShort(nis), readShort(nis));
                           }
                        }
                        
                        // Slots 0 to 11 form the header; XY points start at 12, X points follow,
                        // then Y points, and slots 10 and 11 give where the X and Y lists start.
                        // Example: 1 XY, 2 X and no Y give length 15, XY at 12, X at 13 and 14,
                        // slot 10 = 13 and slot 11 = -1.
                        newFrame = new int[12 + constAbsPantsCountXY + ((hasScrewsX != 0) ? constAbsScrewsCountX : 0) + ((hasPantsY != 0) ? constAbsPantsCountY : 0)];
                        
                        // [10] и [11] - смещения X- и Y-точек (-1, если их нет)
                        newFrame[11] = newFrame[10] = -1;
                        newFrame[4] = hasScrewsX;
                        newFrame[5] = hasPantsY;
                        newFrame[6] = frameParam;
                        newFrame[7] = constAbsPantsCountXY;
                        newFrame[8] = constAbsScrewsCountX;
                        newFrame[9] = constAbsPantsCountY;
                        System.arraycopy(constAbsPantsOffsetXY, 0, newFrame, 12, constAbsPantsCountXY);
                        int offset = 12 + constAbsPantsCountXY;

                        if (hasScrewsX != 0)
                        {
                           newFrame[10] = offset;
                           System.arraycopy(constAbsScrewsOffsetX, 0, newFrame, offset, constAbsScrewsCountX);
                           // offset moves past the X list so the Y list starts right after it;
                           // with no X list the Y list starts at 12 plus the XY count.
                           offset += constAbsScrewsCountX;
                        }

                        if (hasPantsY != 0)
                        {
                           newFrame[11] = offset;
                           System.arraycopy(constAbsPantsOffsetY, 0, newFrame, offset, constAbsPantsCountY);
                        }
                        break;
                     }
                  }

                  // первые три ячейки: тип кадра, propX, propY
                  newFrame[0] = frameType;
                  newFrame[1] = propX;
                  newFrame[2] = propY;
                  // A repeated frame name within one table replaces the earlier array.
                  ht.put(frameName, newFrame);
               }

               // A repeated world name likewise replaces the earlier table.
               frameTables.put(worldName, ht);
            }

            // The stream is closed only when the whole file parsed; it reads from an in-memory
            // array.
            nis.close();
         }
      }
      catch (IOException ioe)
      {
      }
   }
	
   /**
    * Преобразовать два шорта в одно целое
    */
   private static int packShorts(short high, short low)
   {
      // The high short goes into the upper 16 bits, and a negative high still leaves only its own
      // 16 bits there after the shift. The low short is stored as sign and magnitude, not two's
      // complement: a negative value sets bit 15 and keeps its magnitude in the lower bits.
      // Example: high 3 and low -5 give 0x30000 | 0x8000 | 5 = 0x38005.
      int packedNum = 0;
      packedNum |= high;
      packedNum = packedNum << 16;

      if (low < 0)
      {
         packedNum |= 0x8000;
         low *= -1;
      }

      packedNum |= low;

      return packedNum;
   }

   /**
    * Очистить все таблицы кадров
    */
   public static void clearFrameTables()
   {
      // After this, getFrameTable cannot be used until loadFrameTables runs again.
      frameTables = null;
   }

   /**
    * Загрузить доп-данные для тайлсета
    */
   public static void loadDataTable(String ts)
   {
      // Old data is dropped first. The file holds the format number, an entry count, and for each
      // entry a name, width, height, bits per pixel, a coordinate divisor, a byte count and that
      // many raw bytes; each entry becomes an Object[5] in that order, the shape getPixel expects.
      clearDataTable();

      try
      {
         DataInputStream nis = openStream(ts);
		   
         // The format goes into a static field, not into the entries, so getPixel decodes every
         // entry by the format of the file loaded last.
         if (nis != null)
         {
            // читаем формат тайлсета
            format = readInt(nis);

            // читаем число записей
            int tableSize = readInt(nis);
            dataTable = new Hashtable(tableSize);

            for (int i = 0; i < tableSize; i++)
            {
               Object[] val = new Object[5];
			   
               String key = readString(nis);
               
               Integer iW = new Integer(readInt(nis));
               Integer iH = new Integer(readInt(nis));
               Integer iBPP = new Integer(readInt(nis));
               Integer iDS = new Integer(readInt(nis));
               byte[] data = new byte[readInt(nis)];
               
               for (int j = 0; j < data.length; j++)
               {
                  // Bytes are read one at a time; a file that ends early throws EOFException,
                  // which the catch swallows, keeping the entries already stored.
                  data[j] = nis.readByte();
               }
                  
               val[0] = iW;
               val[1] = iH;
               val[2] = iBPP;
               val[3] = iDS;
               val[4] = data;
               dataTable.put(key, val);
            }
         }
      }
      catch (Exception ioe)
      {
      }
   }

   /**
    * Очистить доп-данные от тайлсетов
    */
   private static void clearDataTable()
   {
      dataTable = null;
   }

   /**
    * Извлечь пиксель с нужными координатами.
    */
   public static int getPixel(int x, int y, Object[] da)
   {
      // da is an entry from getDataEntry. Coordinates are divided by the entry's divisor before
      // the bounds test, so with ds 2 the point (7, 3) reads stored pixel (3, 1); a point outside
      // w by h gives -1.
      int w = ((Integer)da[0]).intValue();
      int h = ((Integer)da[1]).intValue();
      int bpp = ((Integer)da[2]).intValue();
      int ds = ((Integer)da[3]).intValue();

      x /= ds;
      y /= ds;

      byte[] data = (byte[])da[4];

      if (x < 0 || x >= w || y < 0 || y >= h)
      {
         return -1;
      }

      // Pixels are packed row by row, highest bits first, with no padding at row ends; only format
      // 1 is decoded, and other formats or bit depths give -1.
      if (1 == format)
      {
         int offset = y * w + x;
         // Example with bpp 2 and w 10 at (3, 1): offset 13, byte 26 >> 3 = 3, and pixel 13 is the
         // second of the four in that byte, so shift is 2 and the value comes from bits 5 and 4.
         int byteOffset = (offset * bpp) >> 3;

         if (1 == bpp)
         {
            int shift = 7 - (offset & 0x07);
            return (data[byteOffset] >> shift) & 0x01;
         }
         else if (2 == bpp)
         {
            int shift = 3 - (offset & 0x03);
            return (data[byteOffset] >> (shift << 1)) & 0x03;
         }
         else if (4 == bpp)
         {
            int shift = 1 - (offset & 0x01);
            return (data[byteOffset] >> (shift << 2)) & 0x0F;
         }
         else if (3 == bpp)
         {
            // Three-bit pixels can cross a byte boundary, so bits are gathered one at a time from
            // bit position 3 * offset, highest first. Example offset 2: positions 6 and 7 of byte
            // 0 counted from the top, then bitOffset reaches 8, byteOffset moves on, and the top
            // bit of byte 1 supplies the last bit.
            int bitOffset = offset + offset + offset;
            int val = 0;

            for (int i = 2; i >= 0; --i)
            {
               int mask = 0x80 >> (bitOffset & 0x07);
               int shift = 7 - (bitOffset & 0x07);

               val |= (((data[byteOffset] & mask) >> shift) << i);
               ++bitOffset;

               if (0 == (bitOffset & 0x07))
               {
                  byteOffset += 1;
               }
            }
            return val;
         }
      }
      return -1;
   }

   /**
    * Вернуть данные с нужным путем
    */
   public static Object[] getDataEntry(String tn)
   {
      // Gives the Object[5] stored by loadDataTable under that name, or null if absent; dataTable
      // is null until a table loads.
      return (Object[])dataTable.get(tn);
   }

   /**
    * Получить следующее случайное число, 0 <= n < bound.
    * Метод предотвращает выпадение отрицательных целых чисел.
    */
   public static int nextRandom(int bound)
   {
      // A bound of zero or less returns 0 and leaves the seed untouched.
      if (bound <= 0)
      {
         return 0;
      }

      // Each call adds the current time to the seed before a linear congruential step, so results
      // depend on timing and cannot be replayed from a fixed seed; the long arithmetic wraps on
      // overflow.
      randomSeed = (randomSeed + System.currentTimeMillis()) * 214013L + 2531011L;

      // Bits from 16 up are used; the remainder of a negative long is negative, and Math.abs
      // brings it into 0..bound-1.
      return Math.abs((int)((randomSeed >> 16) % bound));
   }

   /**
    * Чтение файла строки
    */
   private static byte[] readResourceFile(String name)
   {
      // Bytes are read one by one until -1. Any exception, including the one when openResource
      // gives null for a missing file, makes the result null, which is how initLanguage tests
      // whether a .str file exists.
      java.io.InputStream is = null;

      try
      {
         is = openResource(name);

         java.io.ByteArrayOutputStream arrayOS = new java.io.ByteArrayOutputStream();

         int i = is.read();

         while (i >= 0)
         {
            arrayOS.write(i);
            i = is.read();
         }

         return arrayOS.toByteArray();
      }
      catch (Exception e)
      {
         return null;
      }
      finally
      {
         try
         {
            if (is != null)
            {
               is.close();
            }
         }
         catch (Throwable e)
         {
         }
      }
   }

   /**
    * Загрузка локализации
    */
   public static void initLanguage(MIDlet midlet)
   {
      // Each language whose .str resource is missing is set to null in place; the array keeps its
      // length.
      for (int i = 0; i < languages.length; i++)
      {
         if (readResourceFile(languages[i] + ".str") == null)
         {
            languages[i] = null;
         }
      }

      // A language that is already non-null is kept as is, and only its strings are loaded.
      if (language == null)
      {
         language = null;

         try
         {
            // First choice is the Language application property, accepted only if its .str file
            // exists; an absent property gives null, the file lookup fails, and the next source is
            // tried.
            language = midlet.getAppProperty("Language");

            if (readResourceFile(language + ".str") == null)
            {
               language = null;
            }
         }
         catch (Exception e)
         {
            language = null;
         }
         
         if (language == null)
         {
            String locale = null;
            try
            {
               // Second choice is the first two characters of microedition.locale, so "ru-RU"
               // gives "ru", again only when that .str file exists; the last fallback is "ru".
               locale = System.getProperty("microedition.locale");
            }
            catch (Exception e)
            {
               locale = null;
            }

            if (locale != null)
            {
               String lang = locale.substring(0, 2);

               if (readResourceFile(lang + ".str") == null)
               {
                  lang = null;
               }
               if (lang != null)
               {
                  language = lang;
               }
            }

            if (language == null)
            {
               language = "ru";
            }
         }
      }

      // Loading runs even if the chosen file cannot be read; loadStrings then returns early and
      // strings keeps its previous value.
      loadStrings(language + ".str");
   }

   /**
    * Загрузка файла с использованием формата utf8
    */
   private static void loadStrings(String filename)
   {
      // The first two bytes are a big-endian string count, bytes 00 03 meaning 3, and the strings
      // follow from offset 2.
      int stringCount;
      int charCount;
      int offset;

      try
      {
         // строки, закодированные в utf8, разделенные нулевым байтом
         byte[] buf = readResourceFile(filename);
         stringCount = (buf[1] & 0xFF) + ((buf[0] & 0xFF) << 8);
         strings = new String[stringCount];
         offset = 2;

         for (int stringIndex = 0; stringIndex < stringCount; stringIndex++)
         {
            // Each string's zero byte is searched for within 5000 bytes of its start; offset then
            // skips the string and its terminator so the next search begins right after it.
            for (int i = 0; i < 5000; i++)
            {
               if (buf[offset + i] == 0)
               {
                  charCount = i;
                  strings[stringIndex] = decodeUtf8(buf, offset, charCount);
                  offset += charCount + 1;
                  break;
               }
            }
         }
      }
      catch (Exception e)
      {
         // Any exception, such as a missing file or a buffer that ends early, stops loading;
         // strings read before it stay in the array and later slots remain null.
         return;
      }
   }

   /**
    * Декодировать все из utf8 в строки
    */
   private static String decodeUtf8(byte[] buffer, int offset, int length)
   {
      // Only one- and two-byte UTF-8 sequences are handled: a byte with the top bit set is joined
      // with the next one, taking the low bits of the lead and the low 6 bits of the follower.
      // Example D0 90: the signed lead -48 shifted by 6 and masked with 0xFC0 gives 0x400, the
      // next byte adds 0x10, so the char is U+0410.
      StringBuffer stringbuffer = new StringBuffer();
      int i;
      int j;

      for (int pos = 0; pos < length; pos++)
      {
         i = buffer[offset + pos];
		
         if ((i & 0x80) != 0 && ++pos < length)
         {
            j = buffer[offset + pos];
            i = ((i << 6) & 0xFC0) | (j & 0x3F);
         }
		
         stringbuffer.append((char)i);
      }
      return stringbuffer.toString();
   }

   /**
    * Получить строку с индексом i
    */
   public static String getString(int i)
   {
      // i must be inside the loaded array; slots that failed to load hold null.
      return strings[i];
   }

   /**
    * Открытие файла
    */
   public static DataInputStream openResource(String filePath)
   {
      // A leading slash is added so the lookup starts at the JAR root, since
      // Class.getResourceAsStream resolves a path without one relative to the class's package.
      try
      {
         InputStream is = null;
         if (filePath.charAt(0) != '/')
         {
            filePath = "/" + filePath;
         }
		
         // Псевдоним для getClass().getResourceAsStream(filePath);
         is = Class.forName("java.lang.Object").getResourceAsStream(filePath);
		
         // A missing resource gives null, and so does any exception, including an empty filePath
         // failing at charAt.
         if (is == null)
         {
            return null;
         }
         return new DataInputStream(is);
      }
      catch (Exception e)
      {
      }
	   
      return null;
   }

   /**
    * Преобразовать файл в массив байтов
    */
   private static byte[] readResourceBytes(String filePath)
   {
      // The buffer starts empty, grows by 1000 bytes each time it fills, and is trimmed to the
      // bytes read at the end: a 2500-byte file goes through buffers of 1000, 2000 and 3000 and
      // returns 2500 bytes.
      DataInputStream nis = openResource(filePath);
      int offset = 0;
      byte[] tmpBuf = new byte[0];

      try
      {
         do
         {
            if (offset == tmpBuf.length)
            {
               byte[] newBuf = new byte[offset + 1000];
               System.arraycopy(tmpBuf, 0, newBuf, 0, offset);
               tmpBuf = newBuf;
            }

            int bytesRead = nis.read(tmpBuf, offset, tmpBuf.length - offset);
			   
            // read gives -1 at end of stream; a result of 0 also ends the loop.
            if (bytesRead <= 0)
            {
               break;
            }
			   
            offset += bytesRead;
         }
         while (true);
         nis.close();
	      
      }
      catch (Exception e)
      {
      }

      // Any exception ends reading and the bytes gathered so far are returned; a missing resource
      // yields an empty array.
      byte[] actualBuf = new byte[offset];
      System.arraycopy(tmpBuf, 0, actualBuf, 0, offset);

      return actualBuf;
   }

   /**
    * Получить байт без знака
    */
   public static int unsignedByte(byte in)
   {
      // Maps -128..-1 to 128..255, so byte 0xFF, read as -1, becomes 255.
      return (in < 0) ? in + 256 : in;
   }

   /**
    * Добавление таблицы тайлов
    * Формат файла :
    * (string) заголовок (пропускается)
    * (int)    число тайлсетов
    * Для каждого тайлсета
    *  (string) имя файла изображения
    *  (int)    число регионов
    *  Для каждого региона
    *   (int) индекс, (int) x, (int) y, (int) ширина, (int) высота
    */
   public static void loadTileSets(String tileSetTable)
   {
      try
      {
         // Every sheet is registered under the level key tileSetTable, the path of this file, so
         // getTileSet, acquireTileSet and releaseTileSet must get that same path as levelName.
         DataInputStream nis = openResource(tileSetTable);

         readString(nis); // заголовок не используется

         int sheetCount = readInt(nis);

         Vector regionsList = new Vector(500);
         Vector indexesList = new Vector(500);
         // highestTileIndex is reset after each sheet, so each sheet's region array is only as
         // long as its own largest index plus one.
         int highestTileIndex = -1;

         for (int sheetIndex = 0; sheetIndex != sheetCount; ++sheetIndex)
         {
            String img = readString(nis);
            int regionCount = readInt(nis);

            for (int regionIndex = 0; regionIndex != regionCount; ++regionIndex)
            {
               int index = readInt(nis);

               int x = readInt(nis);
               int y = readInt(nis);
               int width = readInt(nis);
               int height = readInt(nis);

               if (index > highestTileIndex)
               {
                  highestTileIndex = index;
               }
               
               regionsList.addElement(new Region(x, y, width, height));
               indexesList.addElement(new Integer(index));
            }

            // Regions go to their file index and gaps stay null: indices 0, 5 and 2 give length 6
            // with slots 1, 3 and 4 empty; a sheet with no regions gets an empty array.
            Region[] regions = new Region[highestTileIndex + 1];
            highestTileIndex = -1;

            for (int i = 0; i < regionsList.size(); i++)
            {
               Region region = (Region) regionsList.elementAt(i);

               regions[((Integer)indexesList.elementAt(i)).intValue()] = region;
            }

            regionsList.removeAllElements();
            regionsList.ensureCapacity(500);
            indexesList.removeAllElements();
            indexesList.ensureCapacity(500);

            // The image file name doubles as the tileset name, and acquireTileSet later loads the
            // image from that name.
            addTileSet(tileSetTable, img, regions);
         }
         nis.close();
      }
      catch (IOException ioe)
      {
         // Read errors surface as IllegalArgumentException here, while the other loaders swallow
         // them.
         throw new IllegalArgumentException();
      }
   }

   /**
    * Отрисовать часть картинки с отсечением по переданной области
    * и по дополнительной области отсечения, если она включена
    */
   private static void drawClipped(Graphics g, Image img, int x, int y, int regionX, int regionY, int width, int height,
                                   int clipX, int clipY, int clipWidth, int clipHeight)
   {
      // The target starts as the region's size at (x, y); origX and origY keep the requested spot
      // because the whole image is drawn shifted by the region's origin and only the clip reveals
      // the region. The clip parameters hide the static fields of the same names, which are
      // reached only through ResourceUtils.
      int origX = x;
      int origY = y;
      int rW = width;
      int rH = height;
      
      // First pass: trim the left and top edges to the passed rectangle, returning if the target
      // lies wholly before it, then trim the right and bottom edges and return if it starts past
      // them. Example: a 16-wide region at x = -4 with clipX 0 becomes 12 wide at x 0.
      if (x < clipX)
      {
         if (rW + x <= clipX)
         {
            return;
         }

         rW = rW + x - clipX;
         x = clipX;
      }
      if (y < clipY)
      {
         if (rH + y <= clipY)
         {
            return;
         }
         rH = rH + y - clipY;
         y = clipY;
      }
      
      if (rH + y >= clipHeight + clipY)
      {
         rH = clipHeight + clipY - y;
      }
      if (rW + x >= clipWidth + clipX)
      {
         rW = clipWidth + clipX - x;
      }
      if (x >= clipWidth + clipX)
      {
         return;
      }
      if (y >= clipHeight + clipY)
      {
         return;
      }

      // Second pass checks each edge again against the same rectangle and stops once the width or
      // height is zero or less.
      if (x < clipX)
      {
         int delta = clipX - x;
         rW -= delta;
         x = clipX;
      }
      if (x + rW > clipX + clipWidth)
      {
         int delta = (x + rW) - (clipX + clipWidth);
         rW -= delta;
      }
      if (rW <= 0)
      {
         return;
      }
      if (y < clipY)
      {
         int delta = clipY - y;
         rH -= delta;
         y = clipY;
      }
      if (y + rH > clipY + clipHeight)
      {
         int delta = (y + rH) - (clipY + clipHeight);
         rH -= delta;
      }
      if (rH <= 0)
      {
         return;
      }

      // With setClipRect active the target is narrowed further to the static clip fields; it can
      // only shrink here.
      if (clipEnabled)
      {
         if (x < ResourceUtils.clipX)
         {
            int delta = ResourceUtils.clipX - x;
            rW -= delta;
            x = ResourceUtils.clipX;
         }
         if (y < ResourceUtils.clipY)
         {
            int delta = (ResourceUtils.clipY - y);
            rH -= delta;
            y = ResourceUtils.clipY;
         }
         if (x + rW > ResourceUtils.clipX + ResourceUtils.clipWidth)
         {
            rW = (ResourceUtils.clipX + ResourceUtils.clipWidth) - x;
         }
         if (y + rH > ResourceUtils.clipY + ResourceUtils.clipHeight)
         {
            rH = (ResourceUtils.clipY + ResourceUtils.clipHeight) - y;
         }
      }

      if (rW <= 0 || rH <= 0)
      {
         return;
      }

      // The Graphics clip exposes only the visible part, and the image is placed so the region's
      // top-left lands on (origX, origY): a region at (32, 0) drawn at (10, 20) puts the image at
      // (-22, 20).
      g.setClip(x, y, rW, rH);
      g.drawImage(img, origX - regionX, origY - regionY, Graphics.TOP | Graphics.LEFT);

      // The clip is left at the passed rectangle, not at whatever the caller had set before.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Загрузить png-изображение из jar.
    */
   public static Image loadPng(String name)
   {
      Image img = null;
      // The leading slash and ".png" are added around name; like loadImageResource this waits
      // until the image loads.
      String fullName = "/" + name + ".png";
      img = loadImageResource(fullName);

      return img;
   }

   /**
    * Разбить строку на несколько с учетом границ
    */
   public static String[] wrapText(String str, int charSheet, int limit)
   {
      // Null gives null; an empty string skips the loop and returns a one-element array holding
      // that string.
      if (str == null)
      {
         return null;
      }

      String[] strings = new String[1];
      strings[0] = str;

      Vector lines= new Vector();
      int maxLineWidth = 0;
      int charCount = 0;
      int pos = 0;
      char[] chars = str.toCharArray();

      while (pos < chars.length)
      {
         int start = pos;
         int width = 0, len = 0;
         int sp = -1, br = -1;

         // Characters are added while the running width stays within limit, each costing its glyph
         // width plus one; len keeps the width before the latest character. Spaces and newlines
         // mark sp, and '.', '-', backslash and '/' mark br as break points. A newline ends the
         // line at once, and the end of the text ends it with the full width.
         while (width <= limit)
         {
            len = width;
            width += charIndex(charSheet, chars[pos]) + 1;

            if (chars[pos] == ' ')
            {
               sp = pos;
            }
            else if (".-\\/".indexOf(chars[pos]) >= 0)
            {
               br = pos;
            }
            else if (chars[pos] == '\n')
            {
               sp = pos;

               break;
            }
			   
            pos++;

            if (pos>= chars.length)
            {
               sp = pos;
               len = width;
               break;
            }
         }

         // The cut falls at the last space or newline, which is dropped, else just after the last
         // break mark, else before the character that overflowed. Example with every glyph 3 wide
         // and limit 10: "ab cd" reaches the space at width 12, cuts to "ab", skips the space,
         // then "cd" runs to the end, giving {"ab", "cd"}.
         int copylen= (sp >= 0)
               ? sp
               : (br >= 0
               ? br + 1
               : pos - 1);

         copylen -= start;
         lines.addElement(copylen == 0 ? "" : String.valueOf(chars, start, copylen));
         maxLineWidth = Math.max(maxLineWidth, len);
         // pos restarts at the cut, not where scanning stopped, so characters after the cut are
         // measured again for the next line.
         pos = start + copylen;
         ++charCount;

         // A space or newline at the cut is skipped so the next line does not start with it; at
         // the end of the text sp equals the length and stepping past it ends the loop.
         if (sp >= 0)
         {
            pos++;
         }
      }

      // charCount counts lines, and the lines are copied out of the Vector into an array of that
      // length.
      if (charCount > 0)
      {
         strings = new String[charCount];

         for (int j = 0; j < charCount; j++)
         {
            strings[j] = (String)lines.elementAt(j);
         }
      }

      return strings;
   }

   /**
    * Получить ширину символа ch в наборе символов с индексом charSheet
    */
   private static int charIndex(int charSheet, char ch)
   {
      // An unmapped character takes the width of the default glyph; currentTileSet must hold the
      // glyph regions for this sheet.
      int index = charToIndex(ch, charSheet);

      if (index < 0)
      {
         index = charToIndex(defaultChar(), charSheet);
      }

      return currentTileSet.regions[index].width;
   }

   /**
    * Вернуть символ по умолчанию
    */
   private static char defaultChar()
   {
      // Its glyph gives the fallback width for unmapped characters and, in initLetterSpacing, the
      // line height.
      return '4';
   }

   /**
    * Вычислить высоту строки для каждого набора символов.
    */
   public static void initLetterSpacing()
   {
      // For sheets 0, 1 and 2 the line height is the height of glyph '4' minus 2; currentTileSet
      // must be loaded first, and drawStringClipped reads these values.
      letterSpacing = new byte[3];

      for (byte i = 0; i < 3; i++)
      {
         letterSpacing[i] = (byte)(currentTileSet.regions[charToIndex(defaultChar(), i)].height - 2);
      }
   }

   private static int charToIndex(char ch, int charSheet)
   {
      // Gives the region index of ch in the current tileset for sheet 0, 1 or 2, or -1 when that
      // sheet has no glyph for it; any other sheet number gives -1.
      int charIndex = -1;

      // ё and Ё share the glyphs of е and Е.
      if (ch == 'ё')
      {
         ch = 'е';
      }
      else if (ch == 'Ё')
      {
         ch = 'Е';
      }

      switch (charSheet)
      {
         // Sheet 0 places capitals from 0, lowercase from 40, symbols from 72 to 99 and digits
         // from 100; sheet 1 keeps the same order shifted, with capitals from 110, lowercase from
         // 150, digits from 190 and symbols from 212 to 239. Example: the third capital В is 2 on
         // sheet 0 and 112 on sheet 1.
         case 0:
         {
            if (ch >= 'А' && ch <= 'Я')
            {
               charIndex = 0 + (ch - 'А');
            }
            else if (ch >= '0' && ch <= '9')
            {
               charIndex = 100 + (ch - '0');
            }
            else if (ch >= 'а' && ch <= 'я')
            {
               charIndex = 40 + (ch - 'а');
            }
            else if (ch == '№')
            {
               charIndex = 72;
            }
            else if (ch == '#')
            {
               charIndex = 73;
            }
            else if (ch == '$')
            {
               charIndex = 74;
            }
            else if (ch == '<')
            {
               charIndex = 75;
            }
            else if (ch == '>')
            {
               charIndex = 76;
            }
            else if (ch == '|')
            {
               charIndex = 77;
            }
            else if (ch == '_')
            {
               charIndex = 78;
            }
            else if (ch == '¢')
            {
               charIndex = 79;
            }
            else if (ch == '£')
            {
               charIndex = 80;
            }
            else if (ch == '@')
            {
               charIndex = 81;
            }
            else if (ch == '¤')
            {
               charIndex = 82;
            }
            else if (ch == '©')
            {
               charIndex = 83;
            }
            else if (ch == ':')
            {
               charIndex = 84;
            }
            else if (ch == ';')
            {
               charIndex = 85;
            }
            else if (ch == ',')
            {
               charIndex = 86;
            }
            else if (ch == '.')
            {
               charIndex = 87;
            }
            else if (ch == '+')
            {
               charIndex = 88;
            }
            else if (ch == '-')
            {
               charIndex = 89;
            }
            else if (ch == '!')
            {
               charIndex = 90;
            }
            else if (ch == '?')
            {
               charIndex = 91;
            }
            else if (ch == '*')
            {
               charIndex = 92;
            }
            else if (ch == '%')
            {
               charIndex = 93;
            }
            else if (ch == '/')
            {
               charIndex = 94;
            }
            else if (ch == '^')
            {
               charIndex = 95;
            }
            else if (ch == '&')
            {
               charIndex = 96;
            }
            else if (ch == '(')
            {
               charIndex = 97;
            }
            else if (ch == ')')
            {
               charIndex = 98;
            }
            else if ((ch == '\u00b4') || (ch == '\u0384') || (ch == '\u0301') || (ch == '\'') || (ch == '`') || (ch == '\u0300'))
            {
               // Acute and grave accent characters, the apostrophe and the backtick all share one
               // glyph.
               charIndex = 99;
            }
            break;
         }
         case 1:
         {
            if (ch >= 'А' && ch <= 'Я')
            {
               charIndex = 110 + (ch - 'А');
            }
            else if (ch >= '0' && ch <= '9')
            {
               charIndex = 190 + (ch - '0');
            }
            else if (ch >= 'а' && ch <= 'я')
            {
               charIndex = 150 + (ch - 'а');
            }
            else if (ch == '№')
            {
               charIndex = 212;
            }
            else if (ch == '#')
            {
               charIndex = 213;
            }
            else if (ch == '$')
            {
               charIndex = 214;
            }
            else if (ch == '<')
            {
               charIndex = 215;
            }
            else if (ch == '>')
            {
               charIndex = 216;
            }
            else if (ch == '|')
            {
               charIndex = 217;
            }
            else if (ch == '_')
            {
               charIndex = 218;
            }
            else if (ch == '¢')
            {
               charIndex = 219;
            }
            else if (ch == '£')
            {
               charIndex = 220;
            }
            else if (ch == '@')
            {
               charIndex = 221;
            }
            else if (ch == '¤')
            {
               charIndex = 222;
            }
            else if (ch == '©')
            {
               charIndex = 223;
            }
            else if (ch == ':')
            {
               charIndex = 224;
            }
            else if (ch == ';')
            {
               charIndex = 225;
            }
            else if (ch == ',')
            {
               charIndex = 226;
            }
            else if (ch == '.')
            {
               charIndex = 227;
            }
            else if (ch == '+')
            {
               charIndex = 228;
            }
            else if (ch == '-')
            {
               charIndex = 229;
            }
            else if (ch == '!')
            {
               charIndex = 230;
            }
            else if (ch == '?')
            {
               charIndex = 231;
            }
            else if (ch == '*')
            {
               charIndex = 232;
            }
            else if (ch == '%')
            {
               charIndex = 233;
            }
            else if (ch == '/')
            {
               charIndex = 234;
            }
            else if (ch == '^')
            {
               charIndex = 235;
            }
            else if (ch == '&')
            {
               charIndex = 236;
            }
            else if (ch == '(')
            {
               charIndex = 237;
            }
            else if (ch == ')')
            {
               charIndex = 238;
            }
            else if ((ch == '\u00b4') || (ch == '\u0384') || (ch == '\u0301') || (ch == '\'') || (ch == '`') || (ch == '\u0300'))
            {
               charIndex = 239;
            }
            break;
         }
         case 2:
         {
            // Sheet 2 has only digits at 200 to 209, one glyph at 10 for '*' and the listed x-like
            // letters, and a colon at 240.
            if (ch >= '0' && ch <= '9')
            {
               charIndex = 200 + (ch - '0');
            }
            else if (ch == 'x' || ch == '*' || ch == 'X' || ch == 'х' || ch == 'Х')
            {
               charIndex = 10;
            }
            else if (ch == ':' || ch == ':')
            {
               charIndex = 240;
            }
            break;
         }
      }
      return charIndex;
   }

   /**
    * Получить длину (кол-во пикселей отведенных на n букв) строки str, расположенной на тайлсете с индексом set
    */
   public static int measureString(String str, int set)
   {
      // Width follows how drawStringClipped advances: glyph width plus one per character on sheet
      // 0, minus one on other sheets. Example: two glyphs 5 wide measure 12 on sheet 0 and 8 on
      // sheet 1; unmapped characters count with the width of '4'.
      int len = 0;

      for (int i = 0; i < str.length(); i++)
      {
         len += charIndex(set, str.charAt(i));

         if (set == 0)
         {
            len++;
         }
         else
         {
            len--;
         }
      }

      return len;
   }

   /**
    * Отрисовать строку
    */
   public static void drawString(Graphics g, int x, int y, String str, int charSheet)
   {
      // Clips to the fixed rectangle (0, 0, 176, 220) plus any active setClipRect area.
      drawStringClipped(g, x, y, str, charSheet, 0, 0, 176, 220);
   }

   /**
    * Отрисовать строку с отсечением границ
    */
   private static void drawStringClipped(Graphics g, int x, int y, String str, int charSheet, int clipX, int clipY,
                                         int clipWidth, int clipHeight)
   {
      if (str == null)
      {
         return;
      }

      int cnt = 0;
      char ch;
      int index;
      // currentTileSet and letterSpacing must be set; ide is the default glyph, whose width is the
      // gap left for characters that have no glyph.
      Region[] regions = ResourceUtils.currentTileSet.regions;
      Image img = ResourceUtils.currentTileSet.image;
      Region region = null;
      byte L = ResourceUtils.letterSpacing[charSheet];
      int ide = charToIndex(ResourceUtils.defaultChar(), charSheet);
      int xx = x;
      int w = regions[ide].width;

      while (cnt != str.length())
      {
         ch = str.charAt(cnt);
         index = charToIndex(ch, charSheet);

         // A character with no index or no region is not drawn but still moves the pen by the
         // default width, without the plus or minus one used after drawn glyphs.
         if (index < 0 || regions[index] == null)
         {
            xx += w;
         }
         else
         {
            region = regions[index];

            // Glyphs are centred vertically in the line height L: a 6-high glyph with L = 10 is
            // drawn 2 pixels below y.
            drawClipped(g, img, xx, y + (L - region.height) / 2, regions[index].x, regions[index].y,
                  regions[index].width, regions[index].height, clipX, clipY, clipWidth, clipHeight);

            // Sheet 0 leaves one pixel between glyphs, while other sheets overlap them by one.
            if (charSheet == 0)
            {
               xx++;
            }
            else
            {
               xx--;
            }

            xx += region.width;
         }
         cnt++;
      }
   }

   /**
    * Прочитать знаковое 16-битное число в порядке big-endian из buf по смещению offset
    */
   public static int readBigEndianShort(byte[] buf, int offset)
   {
      // Shift binds tighter than & and |, so this is (buf[offset] << 8) | (buf[offset + 1] &
      // 0xff); the high byte keeps its sign, so FF FE gives -2.
      return buf[offset] << 8 | buf[offset + 1] & 0xff;
   }

   /**
    * Получить набор тайлсетов по имени зоны и самому набору.
    */
   public static SpriteSheet getTileSet(String levelName, String tileSetName)
   {
      // levels maps a level key to a table from tileset name to SpriteSheet; the result is null if
      // either lookup misses.
      SpriteSheet sheet = null;

      Hashtable sheets = (Hashtable)levels.get(levelName);

      if (sheets != null)
      {
         sheet = (SpriteSheet)sheets.get(tileSetName);
      }

      return sheet;
   }

   /**
    * Добавить tileSet с именем name в карту levelName
    */
   private static void addTileSet(String levelName, String name, Region[] regions)
   {
      // A level's table is created the first time a tileset is added to it.
      Hashtable sheets = (Hashtable)levels.get(levelName);
	   
      if (sheets == null)
      {
         sheets = new Hashtable(20);
         levels.put(levelName, sheets);
      }

      SpriteSheet sheet = getTileSet(levelName, name);

      // A name already registered in this level keeps its first SpriteSheet, and the new regions
      // are ignored.
      if (sheet == null)
      {
         sheet = new SpriteSheet(null, regions, levelName, name);
         // Setting the count to zero means the image is loaded on the first acquireTileSet call.
         // refCounts is keyed by the tileset itself, so the same name in different levels keeps
         // its own counter.
         refCounts.put(sheet, new Integer(0));
         sheets.put(name, sheet);
      }
   }

   /**
    * Освободить графику тайлсета по карте levelName и самому имени тайлсета
    */
   public static void releaseTileSet(String levelName, String tileSetName)
   {
      // The count drops by one; when it is 1 or less, or missing, the image is dropped so it can
      // be garbage collected and the count is set to 0. Example: two acquires then two releases
      // load the image once and drop it on the second release; further releases leave the count at
      // 0.
      Hashtable sheets = (Hashtable)levels.get(levelName);

      if (sheets != null)
      {
         SpriteSheet sheet = (SpriteSheet)sheets.get(tileSetName);

         if (sheet != null)
         {
            Integer count = (Integer)refCounts.get(sheet);

            if (count == null|| count.intValue() <= 1)
            {
               sheet.image = null;
               refCounts.put(sheet, new Integer(0));
            }
            else
            {
               refCounts.put(sheet, new Integer(count.intValue() - 1));
            }
         }
      }
   }

   /**
    * Получить графику данного тайлсета
    */
   public static void acquireTileSet(String levelName, String tileSetName)
   {
      // The first acquire, with the count 0 or missing, loads the image from tileSetName itself,
      // which loadTileSets sets to the image file name; later acquires only raise the count.
      SpriteSheet sheet = getTileSet(levelName, tileSetName);

      if (sheet != null)
      {
         Integer count = (Integer)refCounts.get(sheet);

         if (count == null|| count.intValue() == 0)
         {
            count = new Integer(0);
            sheet.image = loadImageResource(tileSetName);
         }
         refCounts.put(sheet, new Integer(count.intValue() + 1));
      }
   }
	
   /**
    * Создать изображение нужных размеров
    */
   public static Image createImage(int width, int height)
   {
      // Keeps trying until an image with nonzero size exists, running the garbage collector and
      // pausing 200 ms between tries, with no retry limit.
      Image image = null;
      while (image == null)
      {
         if (image == null)
         {
            image = Image.createImage(width, height);
         }
         if (image == null || image.getWidth() == 0 || image.getHeight() == 0)
         {
            image = null;
            System.gc();
            try
            {
               Thread.sleep(200);
            }
            catch (Exception ce)
            {
               System.out.println("Failed to create img.");
            }
         }
      }
		
      return image;
   }
	
   /**
    * Загрузить изображение из файла, повторяя попытки, пока загрузка не удастся
    */
   public static Image loadImageResource(String filename)
   {
      Image image = null;
      // A leading slash makes the path absolute in the JAR.
      if (filename.charAt(0) != '/')
      {
         filename= "/" + filename;
      }
		
      // Retries without limit, with a garbage collection and a 200 ms pause after each failure, so
      // a file that never loads keeps the caller here; a thrown exception counts as a failure.
      while (image == null)
      {
         if (image == null)
         {
            try
            {
               image = Image.createImage(filename);
            }
            catch (Exception ioe)
            {
               image = null;
            }
         }
         if (image == null || image.getWidth() == 0 || image.getHeight() == 0)
         {
            image = null;
            System.gc();
            try
            {
               Thread.sleep(200);
            }
            catch (Exception e)
            {
            }
         }
      }
      return image;
   }

   /**
    * Загнать число n в промежуток от min до max
    */
   public static int clamp(int n, int min, int max)
   {
      // max is tested first: clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0.
      if (n > max)
      {
         n = max;
      }
      else if (n < min)
      {
         n = min;
      }
      return n;
   }

   /**
    * Держать выполнение программы некоторое время
    */
   public static void sleep(int millis)
   {
      // The garbage collector runs before the pause; an interrupt ends the pause early and is
      // ignored.
      System.gc();
      try
      {
         Thread.sleep(millis);
      }
      catch (InterruptedException e)
      {
      }
   }

   /**
    * Создать выходной поток
    */
   public static void initOutputBuffer()
   {
      // Must run before writeInt, writeByte and saveRecord. Each call makes a fresh buffer;
      // saveRecord does not clear it, so writes keep adding to the same data until this runs
      // again.
      outputBuffer = new ByteArrayOutputStream();
      outputStream = new DataOutputStream(outputBuffer);
   }
	
   /**
    * Сохранить данные
    */
   public static int saveRecord(String levelName, int record)
   {
      // Stores all of outputBuffer in the record store named levelName, creating the store if
      // needed, and returns the record id, or -1 on a RecordStoreException.
      int recId = -1;

      try
      {
         RecordStore rs = null;

         try
         {
            rs = RecordStore.openRecordStore(levelName, true);
            byte[] b = outputBuffer.toByteArray();

            // A record below 1 appends a new record and returns the id the store assigns.
            if (record < 1)
            {
               recId = rs.addRecord(b, 0, b.length);
            }
            else
            {
               // Otherwise one-byte filler records are added until the store holds at least record
               // records, and then that record is overwritten. Example: a store with 1 record and
               // record 3 gets two fillers, then record 3 is set.
               while (rs.getNumRecords() < record)
               {
                  byte[] tmp = new byte[1];
                  tmp[0] = 1;
                  rs.addRecord(tmp, 0, tmp.length);
               }
			   
               rs.setRecord(record, b, 0, b.length);
               recId = record;
            }
         }
         finally
         {
            // The finally closes the store on both success and failure, before the catch maps
            // errors to -1.
            if (rs != null)
            {
               rs.closeRecordStore();
            }
         }
      }
      catch (RecordStoreException e)
      {
         recId = -1;
      }

      return recId;
   }
	
   /**
    * Закрыть входной поток при условии его существования
    */
   public static void closeInput()
   {
      // The field is set to null after closing, so a second call does nothing.
      if (inputStream != null)
      {
         try
         {
            inputStream.close();
         }
         catch (IOException ioe)
         {
         }
         inputStream = null;
      }
   }
	
   /**
    * Записать данные
    */
   public static void writeInt(int i) throws IOException
   {
      // DataOutputStream writes big-endian, the order readInputInt reads back; resource files read
      // through readInt use the opposite byte order.
      outputStream.writeInt(i);
   }
	
   /**
    * Записать данные
    */
   public static void writeByte(int i) throws IOException
   {
      // Only the low 8 bits of i are written.
      outputStream.writeByte(i);
   }
	
   /**
    * Прочитать данные
    */
   public static int readInputInt() throws IOException
   {
      // Reads big-endian from the record opened by openRecord, so openRecord must succeed first.
      return inputStream.readInt();
   }
   /**
    * Прочитать данные
    */
   public static byte readInputByte() throws IOException
   {
      return inputStream.readByte();
   }
	
   /**
    * Открыть запись из рмс для чтения
    */
   public static boolean openRecord(String levelName, int record)
   {
      RecordStore rs = null;
      boolean success = true;

      try
      {
         // A store that does not exist or a bad record id raises RecordStoreException and gives
         // false, after an opened store is closed.
         rs = RecordStore.openRecordStore(levelName, false);

         // The record is copied into memory and the store closed straight away, so later reads
         // need no open store; an empty record gives null data and the result false.
         byte[] b = rs.getRecord(record);
			
         if (b != null)
         {
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            inputStream = new DataInputStream(bais);
         }
         else
         {
            success = false;
         }

         if (rs != null)
         {
            rs.closeRecordStore();
         }
      }
      catch (RecordStoreException e)
      {
         success = false;
         try
         {
            if (rs != null) rs.closeRecordStore();
         }
         catch (RecordStoreException e2)
         {
         }
      }
      return success;
   }

   /**
    * Возвращает массив с числами из строки, которые находятся по краям знака _ 
    */
   public static int[] parseIntParts(String str)
   {
      // Underscores are counted to size the array, then the string is walked from the end,
      // building each number digit by digit with a growing multiplier and moving to the previous
      // slot at each '_'; spaces are ignored and empty parts stay 0. Example: "12_ 7_305" gives
      // {12, 7, 305}, and "_5" gives {0, 5}.
      int[] tmpInt = null;
      int numInt = 1;
      char[] str_arr = str.toCharArray();

      for (int i = 0; i < str_arr.length; i++)
      {
         if (str_arr[i] == '_')
         {
            numInt++;
         }
      }

      tmpInt = new int[numInt];
      int multiplier = 1;

      for (int i = str_arr.length - 1; i > -1; i--)
      {
         if (str_arr[i] == ' ')
         {
            continue;
         }
         if (str_arr[i] == '_')
         {
            // Each part starts again from its units digit.
            multiplier = 1;
            numInt--;
         }
         else
         {
            tmpInt[numInt - 1] += (str_arr[i] - '0') * multiplier;
            multiplier *= 10;
         }
      }
      return tmpInt;
   }
}
