/*
 * Keeps a phone-side copy of characteristic values read from a BLE peripheral, and turns that copy
 * into one byte array and back. Most values land in mCache, keyed by a long built from the service
 * and characteristic UUIDs. Eight characteristics of the watch-features service instead get their
 * own map, keyed by the value's first byte, so several records of one characteristic can sit side
 * by side. put and every getter copy arrays in and out. getData writes mCache and then the eight
 * byte-keyed maps in a fixed order, and replaceData reads them back in that same order, so the two
 * must change together.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_CITY_NAME;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_DST_SETTING;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_DST_WATCH_STATE;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_REMINDER_NAME;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER;
import static com.dradania.casiolib.ble.common.BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE;
import static com.dradania.casiolib.util.CasioLibUtil.toHaxString;
import static com.dradania.casiolib.util.Log.Tag.OTHER;
import static com.dradania.casiolib.util.Log.d;

/**
 * Cache Data in Smartphone.
 */
public class RemoteValueCache
{
    /**
     * Keyed by Characteristic.getId(). Holds every value put for a pair that the byte-keyed
     * branches do not take, plus a mirror of the latest DST watch state value.
     */
    private final Map<Long, byte[]> mCache                                        = new ConcurrentHashMap<Long, byte[]>();
    /**
     * Keyed by the first byte of each DST watch state value. put stores such a value both here and
     * in mCache.
     */
    private final Map<Byte, byte[]> mDstWatchStateCache                           = new ConcurrentHashMap<Byte, byte[]>();
    /**
     * Like the map above, this and the six maps after it are keyed by value[0] of each stored
     * value. A later value with the same first byte replaces the earlier one.
     */
    private final Map<Byte, byte[]> mDstSettingCache                              = new ConcurrentHashMap<Byte, byte[]>();
    private final Map<Byte, byte[]> mLocationAndRadioInformationCache             = new ConcurrentHashMap<Byte, byte[]>();
    private final Map<Byte, byte[]> mCityNameCache                                = new ConcurrentHashMap<Byte, byte[]>();
    private final Map<Byte, byte[]> mReminderNameCache                            = new ConcurrentHashMap<Byte, byte[]>();
    private final Map<Byte, byte[]> mSettingForReminderCache                      = new ConcurrentHashMap<Byte, byte[]>();
    private final Map<Byte, byte[]> mCountDownAlarmNameCache                      = new ConcurrentHashMap<Byte, byte[]>();
    private final Map<Byte, byte[]> mSettingForCountDownAlarmCache                 = new ConcurrentHashMap<Byte, byte[]>();
    
    /**
     * Create cache.
     * 
     */
    public RemoteValueCache()
    {
        // NOP.
    }
    
    /**
     * Create cache.
     * 
     * @param data Cache data.
     */
    public RemoteValueCache(byte[] data)
    {
        // replaceData clears first and catches parse errors, so null, empty or malformed data
        // gives an empty or partly filled cache rather than an exception.
        replaceData( data );
    }
    
    /**
     * Clear cache.
     */
    public void clear()
    {
        // The nine maps are cleared one after another, not as one step, so a concurrent reader may
        // see some of them already empty and others still filled.
        mCache.clear();
        mDstWatchStateCache.clear();
        mDstSettingCache.clear();
        mLocationAndRadioInformationCache.clear();
        mCityNameCache.clear();
        mReminderNameCache.clear();
        mSettingForReminderCache.clear();
        mCountDownAlarmNameCache.clear();
        mSettingForCountDownAlarmCache.clear();
    }
    
    /**
     * Puts value.
     * 
     * @param serviceUuid Service UUID.
     * @param charaUuid Characteristic UUID.
     * @param value value.
     */
    public void put(GattUuid serviceUuid, GattUuid charaUuid, byte[] value)
    {
        // This test stands apart from the else-if chain below. A DST watch state value is stored
        // here by its first byte and then matches none of the later branches, so it also reaches
        // the final else and goes into mCache.
        if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_DST_WATCH_STATE ) && ( value != null ) && ( value.length > 0 ))
        {
            mDstWatchStateCache.put( value[0], Arrays.copyOf( value, value.length ) );
        }
        if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_DST_SETTING ))
        {
            // In each byte-keyed branch, a null or empty value is ignored and any stored entry
            // stays in place, because value[0] is needed as the key. Only the generic branch
            // removes an entry on null.
            if (( value != null ) && ( value.length > 0 ))
            {
                mDstSettingCache.put( value[0], Arrays.copyOf( value, value.length ) );
            }
        }
        else if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_LOCATION_AND_RADIO_INFORMATION ))
        {
            if (( value != null ) && ( value.length > 0 ))
            {
                mLocationAndRadioInformationCache.put( value[0], Arrays.copyOf( value, value.length ) );
            }
        }
        else if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_CITY_NAME ))
        {
            if (( value != null ) && ( value.length > 0 ))
            {
                mCityNameCache.put( value[0], Arrays.copyOf( value, value.length ) );
            }
        }
        else if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_REMINDER_NAME ))
        {
            if (( value != null ) && ( value.length > 0 ))
            {
                mReminderNameCache.put( value[0], Arrays.copyOf( value, value.length ) );
            }
        }
        else if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_SETTING_FOR_REMINDER ))
        {
            if (( value != null ) && ( value.length > 0 ))
            {
                mSettingForReminderCache.put( value[0], Arrays.copyOf( value, value.length ) );
            }
        }
        else if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_COUNT_DOWN_ALARM_NAME ))
        {
            if (( value != null ) && ( value.length > 0 ))
            {
                mCountDownAlarmNameCache.put( value[0], Arrays.copyOf( value, value.length ) );
            }
        }
        else if (( serviceUuid == CASIO_WATCH_FEATURES_SERVICE ) && ( charaUuid == CASIO_SETTING_FOR_COUNT_DOWN_ALARM ))
        {
            if (( value != null ) && ( value.length > 0 ))
            {
                mSettingForCountDownAlarmCache.put( value[0], Arrays.copyOf( value, value.length ) );
            }
        }
        else
        {
            // Every other pair, including other watch-features characteristics, is keyed by the
            // combined id. An empty array is stored as is. Null removes the entry, since a
            // ConcurrentHashMap cannot hold null values.
            Characteristic chara = new Characteristic( serviceUuid, charaUuid );
            if (value == null)
            {
                mCache.remove( chara.getId() );
            }
            else
            {
                // Copying keeps a caller's later writes to its own array from changing the cache.
                mCache.put( chara.getId(), Arrays.copyOf( value, value.length ) );
            }
        }
    }
    
    /**
     * Get value.
     * 
     * @param serviceUuid Service UUID.
     * @param charaUuid Characteristic UUID.
     * @return value.
     */
    public byte[] get(GattUuid serviceUuid, GattUuid charaUuid)
    {
        // Only mCache is read here. put never writes the other seven byte-keyed characteristics to
        // mCache, so use their own getters for those; only DST watch state is mirrored here.
        Characteristic chara = new Characteristic( serviceUuid, charaUuid );
        byte[] value = mCache.get( chara.getId() );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get DstWatchState value.
     * 
     * @param index index.
     * @return value.
     */
    public byte[] getDstWatchStateValue(byte index)
    {
        // The key is matched against the first byte of each stored value, and an unknown key gives
        // null. The getters below work the same way on their own maps.
        byte[] value = mDstWatchStateCache.get( index );
        return value == null ? null : Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get DstSetting value.
     * 
     * @param watchNo WatchNo.
     * @return value.
     */
    public byte[] getDstSettingValue(byte watchNo)
    {
        byte[] value = mDstSettingCache.get( watchNo );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get LocationAndRadioInformation value.
     * 
     * @param watchNo WatchNo.
     * @return value.
     */
    public byte[] getLocationAndRadioInformationValue(byte watchNo)
    {
        byte[] value = mLocationAndRadioInformationCache.get( watchNo );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get city name value.
     * 
     * @param watchNo WatchNo.
     * @return value.
     */
    public byte[] getCityNameValue(byte watchNo)
    {
        byte[] value = mCityNameCache.get( watchNo );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get reminder name value.
     * 
     * @param memoryIndex MemoryIndex.
     * @return value.
     */
    public byte[] getReminderNameValue(byte memoryIndex)
    {
        byte[] value = mReminderNameCache.get( memoryIndex );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get setting for reminder value.
     * 
     * @param index index.
     * @return value.
     */
    public byte[] getSettingForReminderValue(byte index)
    {
        byte[] value = mSettingForReminderCache.get( index );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get count down alarm name value.
     * 
     * @param memoryNo MemoryNo.
     * @return value.
     */
    public byte[] getCountDownAlarmNameValue(byte memoryNo)
    {
        byte[] value = mCountDownAlarmNameCache.get( memoryNo );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    
    /**
     * Get setting for count down alarm value.
     * 
     * @param index index.
     * @return value.
     */
    public byte[] getSettingForCountDownAlarmValue(byte index)
    {
        byte[] value = mSettingForCountDownAlarmCache.get( index );
        return value == null ? null :Arrays.copyOf( value, value.length );
    }
    /** 
     * Copy DST data from the given cache when this cache has none.
     * 
     * @param cache Source cache.
     */
    public void copyDstDataIfEmpty(RemoteValueCache cache)
    {
        // Update DST information.
        if (( get( CASIO_WATCH_FEATURES_SERVICE, CASIO_DST_WATCH_STATE ) == null ) || ( mDstSettingCache.isEmpty() ))
        {
            // The copy runs only when this cache lacks either the mirrored watch state or any DST
            // setting, and the source has both. A source missing either one leaves this cache
            // unchanged.
            byte[] dstWatchState = cache.get( CASIO_WATCH_FEATURES_SERVICE, CASIO_DST_WATCH_STATE );
            if (( dstWatchState != null ) && ( cache.mDstSettingCache.isEmpty() == false ))
            {
                // put stores the value in mCache and in mDstWatchStateCache, but that map is
                // cleared and refilled from the source right after.
                put( CASIO_WATCH_FEATURES_SERVICE, CASIO_DST_WATCH_STATE, dstWatchState );
                mDstWatchStateCache.clear();
                // Four maps are replaced wholesale, not merged, so entries this cache had and the
                // source lacks are dropped. The reminder and countdown maps are left as they were.
                mDstWatchStateCache.putAll( cache.mDstWatchStateCache );
                mDstSettingCache.clear();
                mDstSettingCache.putAll( cache.mDstSettingCache );
                mLocationAndRadioInformationCache.clear();
                mLocationAndRadioInformationCache.putAll( cache.mLocationAndRadioInformationCache );
                mCityNameCache.clear();
                mCityNameCache.putAll( cache.mCityNameCache );
            }
        }
    }
    
    /**
     * Replace cache.
     * 
     * @param data Cache data.
     */
    public void replaceData(byte[] data)
    {
        // Because clearing comes first, old and new entries never mix, and both early returns
        // leave the cache empty.
        clear();
        if (data == null)
        {
            return;
        }
        if (data.length == 0)
        {
            return;
        }
        
        try
        {
            // Sections are read in the order getData writes them: mCache, then DST setting,
            // location and radio information, city name, DST watch state, reminder name, reminder
            // setting, countdown alarm name and countdown alarm setting. They carry no tag, so
            // only their position tells them apart.
            int offset = 0;
            // Layout: a 2-byte little-endian count, then for each entry an 8-byte little-endian
            // id, a 2-byte little-endian length and that many value bytes. Masking with 0xFF stops
            // sign extension; for example, bytes 0x2C, 0x01 give 0x2C | 0x100 = 300.
            int count = (( data[offset++] & 0xFF ) | (( data[offset++] & 0xFF ) << 8 ));
            for (int i = 0; i < count; i++)
            {
                // Each byte is widened to long before shifting. An int shift by 32 or more would
                // wrap around and fold the upper bytes onto the lower half.
                long id = (( (long)( data[offset++] & 0xFF ) ) | (( (long)( data[offset++] & 0xFF ) ) << 8 ) |
                        (( (long)( data[offset++] & 0xFF ) ) << 16 ) | (( (long)( data[offset++] & 0xFF ) ) << 24 ) |
                        (( (long)( data[offset++] & 0xFF ) ) << 32 ) | (( (long)( data[offset++] & 0xFF ) ) << 40 ) |
                        (( (long)( data[offset++] & 0xFF ) ) << 48 ) | (( (long)( data[offset++] & 0xFF ) ) << 56 ));
                
                int length = (( data[offset++] & 0xFF ) | (( data[offset++] & 0xFF ) << 8 ));
                byte[] value = new byte[length];
                // A length that runs past the end makes arraycopy throw, and the catch below
                // absorbs it. Entries read before that point stay in the cache.
                System.arraycopy( data, offset, value, 0, length );
                offset += length;
                
                mCache.put( id, value );
            }
            
            // DST information.
            offset = loadCacheFromData( data, offset, mDstSettingCache );
            offset = loadCacheFromData( data, offset, mLocationAndRadioInformationCache );
            offset = loadCacheFromData( data, offset, mCityNameCache );
            offset = loadCacheFromData( data, offset, mDstWatchStateCache );
            // Reminder information.
            offset = loadCacheFromData( data, offset, mReminderNameCache );
            offset = loadCacheFromData( data, offset, mSettingForReminderCache );
            offset = loadCacheFromData( data, offset, mCountDownAlarmNameCache );
            loadCacheFromData( data, offset, mSettingForCountDownAlarmCache );
        }
        catch (RuntimeException e)
        {
            // Index errors from truncated data are logged, not rethrown, so callers cannot tell a
            // partial load from a full one.
            Log.w( OTHER, "catch:", e );
        }
    }
    
    /**
     * Load cache from cache data.
     * 
     * @param data Cache data.
     * @param offset Offset.
     * @param cache Cache container.
     * @return Offset.
     */
    private static int loadCacheFromData( byte[] data, int offset, Map<Byte, byte[]> cache )
    {
        // When the data ends right before a section, that map and every later one stay empty,
        // since each later call returns at once with the same offset.
        if ( data.length <= offset )
        {
            return offset;
        }
        
        // Section layout: a 2-byte little-endian count, then for each entry a 1-byte key, a 2-byte
        // little-endian length and the value. One entry with key 3 and a 2-byte value reads 01 00,
        // 03, 02 00, then the two bytes.
        int cnt = (( data[offset++] & 0xFF ) | (( data[offset++] & 0xFF ) << 8 ));
        for ( int i = 0 ; i < cnt ; ++i )
        {
            byte id  = data[offset++];
            int  len = (( data[offset++] & 0xFF ) | (( data[offset++] & 0xFF ) << 8 ));
            byte[] val = new byte[ len ];
            System.arraycopy( data, offset, val, 0, len );
            offset += len;
            cache.put( id, val );
        }
        return offset;
    }
    
    /**
     * Get cache data.
     * 
     * @return Cache data.
     */
    public byte[] getData()
    {
        // Size is 2 bytes, plus 10 plus the value length for each mCache entry, then each of the
        // eight sections adds 2 bytes plus 3 plus the value length per entry. An empty cache
        // yields 18 bytes.
        int offset = 0;
        byte[] data = new byte[2];
        // Counts and lengths are stored in two bytes, so they come back intact only up to 65535.
        int count = mCache.size();
        data[offset++] = (byte)( count & 0xFF );
        data[offset++] = (byte)(( count >> 8 ) & 0xFF );
        for (Map.Entry<Long, byte[]> entry : mCache.entrySet())
        {
            long id = entry.getKey();
            byte[] value = entry.getValue();
            // The array grows by exactly one entry's size per loop pass, and offset always points
            // at the next free byte.
            data = Arrays.copyOf( data, data.length + 8 + 2 + value.length );
            data[offset++] = (byte)( id & 0xFF );
            data[offset++] = (byte)(( id >> 8 ) & 0xFF );
            data[offset++] = (byte)(( id >> 16 ) & 0xFF );
            data[offset++] = (byte)(( id >> 24 ) & 0xFF );
            data[offset++] = (byte)(( id >> 32 ) & 0xFF );
            data[offset++] = (byte)(( id >> 40 ) & 0xFF );
            data[offset++] = (byte)(( id >> 48 ) & 0xFF );
            data[offset++] = (byte)(( id >> 56 ) & 0xFF );
            data[offset++] = (byte)( value.length & 0xFF );
            data[offset++] = (byte)(( value.length >> 8 ) & 0xFF );
            System.arraycopy( value, 0, data, offset, value.length );
            offset += value.length;
        }
        
        // DST information.
        data = setCacheToData( mDstSettingCache, data );
        // These sections must stay in the same order as the reads in replaceData.
        data = setCacheToData( mLocationAndRadioInformationCache, data );
        data = setCacheToData( mCityNameCache, data );
        data = setCacheToData( mDstWatchStateCache, data );
        // Reminder information
        data = setCacheToData( mReminderNameCache, data );
        data = setCacheToData( mSettingForReminderCache, data );
        data = setCacheToData( mCountDownAlarmNameCache, data );
        data = setCacheToData( mSettingForCountDownAlarmCache, data );
        
        return data;
    }
    
    /**
     * Set cache to cache data.
     * 
     * @param cache Cache container.
     * @param data Cache Data.
     * @return Result of cache data.
     */
    private static byte[] setCacheToData( Map<Byte, byte[]> cache, byte[] data )
    {
        // Appends after the last byte of data and returns a new, larger array. Callers must keep
        // the returned array, because the one passed in is not resized.
        int offset = data.length;
        data = Arrays.copyOf( data, data.length + 2 );
        int cnt = cache.size();
        data[offset++] = (byte)( cnt & 0xFF );
        data[offset++] = (byte)(( cnt >> 8 ) & 0xFF );
        for ( Map.Entry<Byte, byte[]> ent: cache.entrySet() )
        {
            // The key is the first byte of the value as put saw it, or as replaceData read it.
            byte id = ent.getKey();
            byte[] val = ent.getValue();
            data = Arrays.copyOf( data, data.length + val.length + 3 );
            data[offset++] = id;
            data[offset++] = (byte) ( val.length & 0xff );
            data[offset++] = (byte) (( val.length >> 8 ) & 0xff );
            System.arraycopy( val, 0, data, offset, val.length );
            offset += val.length;
        }
        
        return data;
    }
    
    /**
     * Dump cache information.
     */
    public void dump()
    {
        // Logs each map's size and entries at debug level. mCache ids print as 16 hex digits, so
        // prefixes 0x1 and 0x2 show as 0000000100000002, while byte keys print as signed decimals.
        d( OTHER, "RemoteValueCache#dump()" );
        
        d( OTHER, "cache.size=" + mCache.size() );
        for (Map.Entry<Long, byte[]> entry : mCache.entrySet())
        {
            d( OTHER, "    id=" + String.format( "%016x", entry.getKey() ) + ", value=" + toHaxString( entry.getValue() ) );
        }
        
        d( OTHER, "DstSettingCache.size=" + mDstSettingCache.size() );
        for ( Map.Entry<Byte, byte[]> entry : mDstSettingCache.entrySet() )
        {
            d( OTHER, "    watchNo=" + entry.getKey() + ", value=" + toHaxString( entry.getValue() ) );
        }
        
        d( OTHER, "LocationAndRadioInformationCache.size=" + mLocationAndRadioInformationCache.size() );
        for ( Map.Entry<Byte, byte[]> entry : mLocationAndRadioInformationCache.entrySet() )
        {
            d( OTHER, "    watchNo=" + entry.getKey() + ", value=" + toHaxString( entry.getValue() ) );
        }
        
        d( OTHER, "CityNameCache.size=" + mCityNameCache.size() );
        for ( Map.Entry<Byte, byte[]> entry : mCityNameCache.entrySet() )
        {
            d( OTHER, "    watchNo=" + entry.getKey() + ", value=" + toHaxString( entry.getValue() ) );
        }
    
        d( OTHER, "ReminderNameCache.size=" + mReminderNameCache.size() );
        for ( Map.Entry<Byte, byte[]> entry : mReminderNameCache.entrySet() )
        {
            d( OTHER, "    unit=" + entry.getKey() + ", value=" + toHaxString( entry.getValue() ) );
        }
    
        d( OTHER, "SettingForReminderCache.size=" + mSettingForReminderCache.size() );
        for ( Map.Entry<Byte, byte[]> entry : mSettingForReminderCache.entrySet() )
        {
            d( OTHER, "    unit=" + entry.getKey() + ", value=" + toHaxString( entry.getValue() ) );
        }
    
        d( OTHER, "CountDownAlarmNameCache.size=" + mCountDownAlarmNameCache.size() );
        for ( Map.Entry<Byte, byte[]> entry : mCountDownAlarmNameCache.entrySet() )
        {
            d( OTHER, "    unit=" + entry.getKey() + ", value=" + toHaxString( entry.getValue() ) );
        }
    
        d( OTHER, "SettingForCountDownAlarmCache.size=" + mSettingForCountDownAlarmCache.size() );
        for ( Map.Entry<Byte, byte[]> entry : mSettingForCountDownAlarmCache.entrySet() )
        {
            d( OTHER, "    unit=" + entry.getKey() + ", value=" + toHaxString( entry.getValue() ) );
        }
    }
    
    /**
     * Characteristic item.
     */
    private static final class Characteristic
    {
        /**
         * Pairs a service UUID and a characteristic UUID only to build the long key for mCache.
         * The map stores that id, not this object.
         */
        private final GattUuid mServiceUuid;
        private final GattUuid mCharacteristicUuid;

        private static final int HASHCODE_DEFAULT_VALUE = 17;
        private static final int HASHCODE_TIMES_NUMBER = 31;
        
        /**
         * Create characteristic.
         * 
         * @param serviceUuid Service UUID.
         * @param charaUuid Characteristic UUID.
         */
        public Characteristic(GattUuid serviceUuid, GattUuid charaUuid)
        {
            mServiceUuid = serviceUuid;
            mCharacteristicUuid = charaUuid;
        }
        
        /**
         * Get ID.
         * 
         * @return ID.
         */
        public long getId()
        {
            // The service prefix fills the high 32 bits. Masking with 0xFFFFFFFFL keeps only the
            // low 32 bits of the characteristic prefix, so it cannot spill into the service half.
            // Prefixes 0x1 and 0x2 give 0x0000000100000002.
            return (( (long)mServiceUuid.getUuidPrefix() ) << 32 ) | ( mCharacteristicUuid.getUuidPrefix() & 0xFFFFFFFFL );
        }
        
        @Override
        public boolean equals(Object object)
        {
            if ( this == object )
            {
                return true;
            }
            
            if ( !( object instanceof Characteristic ) )
            {
                return false;
            }
            
            Characteristic characteristic = ( Characteristic ) object;
            // Both UUIDs are compared by reference with ==, so two distinct GattUuid objects with
            // equal contents do not match.
            if ((( this.mServiceUuid == characteristic.mServiceUuid )
                            && ( this.mCharacteristicUuid == characteristic.mCharacteristicUuid )))
            {
                return true;
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            int result = HASHCODE_DEFAULT_VALUE;
            // The constants 17 and 31 fold both UUID hashes together. This stays consistent with
            // equals, since the same references always give the same hash.
            result = HASHCODE_TIMES_NUMBER * result + ( mServiceUuid == null ? 0 : mServiceUuid.hashCode() );
            result = HASHCODE_TIMES_NUMBER * result + ( mCharacteristicUuid == null ? 0 : mCharacteristicUuid.hashCode() );
            return result;
        }
    }
}
