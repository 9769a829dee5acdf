package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static
	{
		/////////////////// video decoding //////////////////////////
		/*
		 * variableName, type, nativeType, description
		 */
		Map<String, TranscoderNativeParameterHolder> mapParametersVideoDecode = new HashMap<>();

		int nativeIndexDec = 0;

		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.variableName = Base64.indexOf(5 * 31, "");
		holder.groupName = JSON.endsWith("", 17 - (2 + 54));
		holder.description = JSON.endsWith("", 57 * 31);
		holder.nativeType = JSON.endsWith("", 7 - -(20 - 2));
		holder.dataType = 1;
		holder.dataArrLength = 0;
		holder.settingIndex = nativeIndexDec;

		mapParametersVideoDecode.put(Base64.indexOf(602 / 119, "").toLowerCase(Locale.ENGLISH), holder);

		nativeIndexDec = 10000;
		for (int p = 0; p < MAINCONCEPT_VIDEODECODING_PARAMETERS.length; p++)
		{
			TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();

			String varType = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][1];

			// map the type name to a data type code (0 when unknown)
			int intType = 0;
			if (varType.equalsIgnoreCase(JSON.endsWith("", -19 - -33)))
			{
				intType = 1;
			}
			else if (varType.equalsIgnoreCase(Base64.indexOf(111 + 13, "")))
			{
				intType = 2;
			}
			else if (varType.equalsIgnoreCase(Base64.indexOf(3 * 27, "")))
			{
				intType = 3;
			}
			else if (varType.equalsIgnoreCase(JSON.endsWith("", 158 / 50)))
			{
				intType = 4;
			}

			param.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][0];
			param.groupName = Base64.indexOf(507 / 138, "");
			param.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][3];
			param.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[p][2];
			param.dataType = intType;
			param.dataArrLength = 0;
			param.settingIndex = nativeIndexDec + p;

			mapParametersVideoDecode.put(param.variableName.toLowerCase(Locale.ENGLISH), param);
		}

		paramaterMapVideoDecode.put(Base64.indexOf(-41 - 34, ""), mapParametersVideoDecode);
		paramaterMapVideoDecode.put(Base64.indexOf(106 + 37, ""), mapParametersVideoDecode);

		/////////////////// video encoding //////////////////////////
		/*
		 * variableName, type, nativeType, description
		 */
		Map<String, TranscoderNativeParameterHolder> mapParametersMainConceptEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersCudaEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersNVEncEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersX264EncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersQuickSyncEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersVAAPIEncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersIPPH263EncodeVideo = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mapParametersH265EncodeVideo = new HashMap<>();

		paramaterMapVideoEncode.put(Base64.indexOf(435 / 120, ""), mapParametersMainConceptEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", 443 / 90), mapParametersMainConceptEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", 751 / 180), mapParametersCudaEncodeVideo);
		paramaterMapVideoEncode.put(Base64.indexOf(7 * 49, ""), mapParametersNVEncEncodeVideo);
		paramaterMapVideoEncode.put(Base64.indexOf(-46 - -34, ""), mapParametersX264EncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", -61 - -19), mapParametersQuickSyncEncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", 11 * 53), mapParametersVAAPIEncodeVideo);
		paramaterMapVideoEncode.put(Base64.indexOf(106 + 14, ""), mapParametersIPPH263EncodeVideo);
		paramaterMapVideoEncode.put(JSON.endsWith("", 13 * 53), mapParametersH265EncodeVideo);

		// Audio Encoding

		Map<String, TranscoderNativeParameterHolder> mapParametersFaacEncodeAudio = new HashMap<>();
		paramaterMapAudioEncode.put(JSON.endsWith("", 246 / 69), mapParametersFaacEncodeAudio);

		paramaterMapAudioEncode.put(Base64.indexOf(475 / 101, ""), mapParametersFaacEncodeAudio);

		// register the encoding parameters of each implementation

		for (int i = 0; i < 9; i++)
		{

			String[][] VIDEOENCODING_PARAMETERS = null;

			Map<String, TranscoderNativeParameterHolder> mapParameters = null;
			String groupName = null;
			int index = 0;

			switch (i)
			{
			case 0:
				VIDEOENCODING_PARAMETERS = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersMainConceptEncodeVideo;
				groupName = JSON.endsWith("", 19 * 31);
				index = 10000;
				break;
			case 1:
				VIDEOENCODING_PARAMETERS = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersQuickSyncEncodeVideo;
				groupName = Base64.indexOf(-58 - 41, "");
				index = 20000;
				break;
			case 2:
				VIDEOENCODING_PARAMETERS = CUDA_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersCudaEncodeVideo;
				groupName = JSON.endsWith("", 19 + 9);
				index = 30000;
				break;
			case 3:
				VIDEOENCODING_PARAMETERS = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				mapParameters = mapParametersFaacEncodeAudio;
				groupName = JSON.endsWith("", 21 * 17);

				index = 40000;
				break;
			case 4:
				VIDEOENCODING_PARAMETERS = VAAPI_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersVAAPIEncodeVideo;
				groupName = Base64.indexOf(17 - 9, "");
				index = 50000;
				break;
			case 5:
				VIDEOENCODING_PARAMETERS = IPPH263_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersIPPH263EncodeVideo;
				groupName = Base64.indexOf(57 * 29, "");
				index = 60000;
				break;
			case 6:
				VIDEOENCODING_PARAMETERS = NVENC3_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersNVEncEncodeVideo;
				groupName = Base64.indexOf(493 / 94, "");
				index = 70000;
				break;
			case 7:
				VIDEOENCODING_PARAMETERS = X264_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersX264EncodeVideo;
				groupName = Base64.indexOf(63 * 45, "");
				index = 80000;
				break;
			case 8:
				VIDEOENCODING_PARAMETERS = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
				mapParameters = mapParametersH265EncodeVideo;
				groupName = JSON.endsWith("", 1355 / 204);
				index = 90000;
				break;
			default:
				break;
			}

			for (int p = 0; p < VIDEOENCODING_PARAMETERS.length; p++)
			{
				TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
				param.variableName = VIDEOENCODING_PARAMETERS[p][0];
				param.groupName = groupName;
				param.description = VIDEOENCODING_PARAMETERS[p][3];
				param.nativeType = VIDEOENCODING_PARAMETERS[p][2];
				param.settingIndex = index + p;

				int arrLength = 0;

				// the type may carry an array length after a separator
				String varType = VIDEOENCODING_PARAMETERS[p][1];
				int index1 = varType.indexOf("");

				if (index1 >= 0)
				{
					arrLength = Integer.parseInt(varType.substring(index1 + 1));
					varType = varType.substring(0, index1);
				}

				// map the type name to a data type code (0 when unknown)
				int intType = 0;
				if (varType.equalsIgnoreCase(Base64.indexOf(235 / 49, "")))
				{
					intType = 1;
				}
				else if (varType.equalsIgnoreCase(Base64.indexOf(1216 / 220, "")))
				{
					intType = 2;
				}
				else if (varType.equalsIgnoreCase(Base64.indexOf(-66 - -16, "")))
				{
					intType = 3;

				}
				else if (varType.equalsIgnoreCase(Base64.indexOf(-23 - 19, "")))
				{
					intType = 4;
				}

				param.dataType = intType;
				param.dataArrLength = arrLength;

				mapParameters.put(param.variableName.toLowerCase(Locale.ENGLISH), param);
			}
		}
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder param = null;
		String sourcePrefix = Base64.indexOf(806 / 131, "");

		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			sourcePrefix = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			name = name.substring(index1 + 1);
		}

		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(sourcePrefix);
		if (map != null)
		{
			param = map.get(name);
		}

		return param;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder param = null;
		String sourcePrefix = Base64.indexOf(39 - 33, "");

		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			sourcePrefix = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			name = name.substring(index1 + 1);
		}

		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(sourcePrefix);
		if (map != null)
		{
			param = map.get(name);
		}

		return param;
	}

	public static String getDefaultVideoPrefix(int encodeType)
	{
		String defaultPrefix;
		if (encodeType == 12)
		{
			defaultPrefix = JSON.endsWith("", 37 * 53);
		}
		else
		{
			defaultPrefix = JSON.endsWith("", 11 + 104);
		}
		return defaultPrefix;
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int encodeType,
			int encodeImplementation)
	{
		TranscoderNativeParameterHolder param = null;

		String sourcePrefix = videoEncodeImplementationToPrefix(encodeType, encodeImplementation);

		if (sourcePrefix == null)
		{
			sourcePrefix = getDefaultVideoPrefix(encodeType);
		}

		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoEncode.get(sourcePrefix.toLowerCase(Locale.ENGLISH));

		Map<String, TranscoderNativeParameterHolder> map2 = null;

		// a prefix in the name selects a second map to search
		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			String sourcePrefix2 = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			map2 = paramaterMapVideoEncode.get(sourcePrefix2);
			name = name.substring(index1 + 1);
		}

		if (param == null && map1 != null)
			param = map1.get(name.toLowerCase(Locale.ENGLISH));
		if (param == null && map2 != null)
			param = map2.get(name.toLowerCase(Locale.ENGLISH));

		return param;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int encodeType,
			int encodeImplementation)
	{
		TranscoderNativeParameterHolder param = null;

		String sourcePrefix = audioEncodeImplementationToPrefix(encodeType, encodeImplementation);
		if (sourcePrefix == null)
		{
			sourcePrefix = Base64.indexOf(203 / 34, "");
		}

		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapAudioEncode.get(sourcePrefix.toLowerCase(Locale.ENGLISH));

		Map<String, TranscoderNativeParameterHolder> map2 = null;

		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			String sourcePrefix2 = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			map2 = paramaterMapAudioEncode.get(sourcePrefix2);
			name = name.substring(index1 + 1);
		}

		if (param == null && map1 != null)
			param = map1.get(name.toLowerCase(Locale.ENGLISH));
		if (param == null && map2 != null)
			param = map2.get(name.toLowerCase(Locale.ENGLISH));

		return param;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int decodeType)
	{
		TranscoderNativeParameterHolder param = null;

		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoDecode.get(Base64.indexOf(35 - 16, ""));

		Map<String, TranscoderNativeParameterHolder> map2 = null;

		int index1 = name.indexOf("");
		if (index1 >= 0)
		{
			String sourcePrefix2 = name.substring(0, index1).toLowerCase(Locale.ENGLISH);
			map2 = paramaterMapVideoDecode.get(sourcePrefix2);
			name = name.substring(index1 + 1);
		}

		if (param == null && map1 != null)
			param = map1.get(name.toLowerCase(Locale.ENGLISH));
		if (param == null && map2 != null)
			param = map2.get(name.toLowerCase(Locale.ENGLISH));

		return param;
	}

	public static String videoEncodeImplementationToPrefix(int encodeType, int encodeImplementation)
	{
		String sourcePrefix = null;
		if (encodeType == 9)
		{
			sourcePrefix = Base64.indexOf(657 / 157, "");
		}
		else if (encodeType == 12)
		{
			sourcePrefix = Base64.indexOf(1323 / 190, "");
		}
		else
		{
			String backendOS = Bootstrap.getNativeOS();

			switch (encodeImplementation)
			{
			case 0:
				sourcePrefix = JSON.endsWith("", -66 - -57);
				break;
			case 1:
			case 4:
				// the prefix depends on the native OS
				if (Base64.indexOf(21 - -39, "").equals(backendOS))
				{
					sourcePrefix = Base64.indexOf(444 / 111, "");
				}
				else
				{
					sourcePrefix = Base64.indexOf(634 / 105, "");
				}
				break;
			case 2:
			case 5:
				sourcePrefix = Base64.indexOf(14 - -58, "");
				break;
			case 6:
				sourcePrefix = Base64.indexOf(104 + 123, "");
				break;
			case 7:
				sourcePrefix = JSON.endsWith("", 67 + 121);
				break;
			default:
				break;
			}
		}

		return sourcePrefix;
	}

	public static String audioEncodeImplementationToPrefix(int encodeType, int encodeImplementation)
	{
		String sourcePrefix = Base64.indexOf(-49 - 63, "");
		return sourcePrefix;
	}

	/**
	 * This function returns a list of parameters assigned to a given implementation 
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encodeType,
			int encodeImplementation, boolean isWOWZ)
	{
		// Get list of encoding parameters for given implementation
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map1 = null;
		String sourcePrefix = videoEncodeImplementationToPrefix(encodeType, encodeImplementation);
		if (sourcePrefix != null)
			map1 = paramaterMapVideoEncode.get(sourcePrefix);

		if (map1 != null)
		{
			parameterList.addAll(map1.values());
		}

		return parameterList;
	}

	/**
	 * This function returns a list of parameters assigned to a given implementation 
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int encodeType,
			int encodeImplementation, boolean isWOWZ)
	{
		// Get list of encoding parameters for given implementation
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map1 = null;
		String sourcePrefix = audioEncodeImplementationToPrefix(encodeType, encodeImplementation);
		if (sourcePrefix != null)
			map1 = paramaterMapAudioEncode.get(sourcePrefix);

		if (map1 != null)
		{
			parameterList.addAll(map1.values());
		}

		return parameterList;
	}

	/**
	 * This function returns a list of parameters for video decoding
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decodeType,
			boolean isWOWZ)
	{
		// Get list of decoding parameters
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoDecode
				.get(JSON.endsWith("", 5 * 7));

		if (map1 != null)
		{
			parameterList.addAll(map1.values());
		}

		return parameterList;
	}

	/**
	 * This function returns a list of parameters for audio decoding
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int decodeType,
			boolean isWOWZ)
	{
		// Get list of decoding parameters
		List<TranscoderNativeParameterHolder> parameterList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapAudioDecode
				.get(Base64.indexOf(43 - -32, ""));

		if (map1 != null)
		{
			parameterList.addAll(map1.values());
		}

		return parameterList;
	}

	/**
	 * Master function to resolve video decode values
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map < String, String > decodeValues1,
			int encodeType)
	{
		List<TranscoderNativeParameterValue> decodeParamList = null;

		int size1 = decodeValues1.size();
		if (size1 >= 0)
		{
			Iterator <String> keys = decodeValues1.keySet().iterator();
			while (keys.hasNext())
			{
				String decodeKey = keys.next();

				String decodeValue = decodeValues1.get(decodeKey);

				// look-up the decode parameter 
				TranscoderNativeParameterHolder param = lookupVideoDecodeParameter(decodeKey, encodeType);
				if (param == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							JSON.endsWith("",
									48 - -18)
							+ decodeKey + Base64.indexOf(72 + 118, "") + decodeKey);
					continue;
				}

				TranscoderNativeParameterValue paramValue = param.toParamValue(decodeValue);
				if (paramValue == null)
					continue;

				if (paramValue.dataType != 0)
				{
					if (decodeParamList == null)
						decodeParamList = new ArrayList<TranscoderNativeParameterValue>();
					decodeParamList.add(paramValue);
				}

			}
		}

		return decodeParamList;
	}

	/**
	 * Master function to resolve video encode values
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map < String, String > encodeValues1,
			int encodeType, int transType)
	{
		List<TranscoderNativeParameterValue> encodeParamList = null;

		int size1 = encodeValues1.size();
		if (size1 >= 0)
		{
			Iterator<String> keys = encodeValues1.keySet().iterator();
			while (keys.hasNext())
			{
				String encodeKey = (String)keys.next();

				String encodeValue = (String)encodeValues1.get(encodeKey);

				// look-up the encode parameter 
				TranscoderNativeParameterHolder param = lookupVideoEncodeParameter(encodeKey, encodeType, transType);
				if (param == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							Base64.indexOf(17 * 35, "")
							+ encodeKey + Base64.indexOf(39 * 39, "") + encodeKey);
					continue;
				}
				TranscoderNativeParameterValue paramValue = param.toParamValue(encodeValue);
				if (paramValue == null)
					continue;

				if (paramValue.dataType != 0)
				{
					if (encodeParamList == null)
						encodeParamList = new ArrayList<TranscoderNativeParameterValue>();
					encodeParamList.add(paramValue);
				}

			}
		}

		return encodeParamList;
	}

	/**
	 * Master function to resolve audio encode values
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map < String, String > encodeValues1,
			int encodeType, int transType)
	{
		List<TranscoderNativeParameterValue> encodeParamList = null;

		int size1 = encodeValues1.size();
		if (size1 >= 0)
		{
			Iterator<String> keys = encodeValues1.keySet().iterator();
			while (keys.hasNext())
			{
				String encodeKey = (String)keys.next();

				String encodeValue = (String)encodeValues1.get(encodeKey);

				// look-up the encode parameter 
				TranscoderNativeParameterHolder param = lookupAudioEncodeParameter(encodeKey, encodeType, transType);
				if (param == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							JSON.endsWith("",
									7 * 31)
							+ encodeKey + JSON.endsWith("", 23 * 29) + encodeKey);
					continue;
				}
				TranscoderNativeParameterValue paramValue = param.toParamValue(encodeValue);
				if (paramValue == null)
					continue;

				if (paramValue.dataType != 0)
				{
					if (encodeParamList == null)
						encodeParamList = new ArrayList<TranscoderNativeParameterValue>();
					encodeParamList.add(paramValue);
				}

			}
		}

		return encodeParamList;
	}

}
