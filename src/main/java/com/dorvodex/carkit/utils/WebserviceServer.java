/*
 * Sends SOAP requests with ksoap2 to one endpoint, which the system property carkit.update.url can
 * override. Every method builds the same header: a systemID element holding userID and password
 * children. Each then adds parameters in list order, sets dotNet on the envelope and posts with
 * SOAP action nameSpace + methodName. The three String-returning methods log transport errors and
 * return the first property of the response body as text, or null. callWebserviceNo reads no
 * response and lets transport and parse errors reach the caller.
 */
package com.dorvodex.carkit.utils;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class WebserviceServer {
	// 对于的webservice方法的命名空间
	final String nameSpace = "http://service.example/";
	// webservice提供的URL地址
	final String endPoint = System.getProperty("carkit.update.url", "http://203.0.113.10:8080/portal/services/Service");
	// 静态文件的地址
	public static final String imgPingUrl="http://203.0.113.10:8080/portal/images/";
	// 鉴权用户名
	final String uesr_name = "USER_ID_PLACEHOLDER";
	// 鉴权密码
	final String uesr_password = "PASSWORD_PLACEHOLDER";
	/**
	 * Calls a method that takes no parameters. A failed call is only logged, so the result depends
	 * on what bodyIn holds afterwards.
	 */
	public String callWebservice(String methodName){
		SoapObject request = new SoapObject(nameSpace,methodName);
		// 设置自定义SoapHeader
		Element[] header = new Element[1];
		// The header is rebuilt on every call, so nothing is shared between requests or threads.
		header[0]=new Element();
		header[0].setName("systemID");
		Element userName = new Element();
		userName.setName("userID");
		userName.addChild(Node.TEXT, uesr_name);
		header[0].addChild(Node.ELEMENT, userName);
		Element passWord = new Element();
		passWord.setName("password");
		passWord.addChild(Node.TEXT, uesr_password);
		header[0].addChild(Node.ELEMENT, passWord);
		// 实例化SoapSerializationEnvelope,传入WebService的SOAP协议的版本号
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
		// 设置 SOAP请求头
		envelope.headerOut = header;
		// 设置SoapEnvelope
		envelope.bodyOut = request;
		// 按.Net开发的WebService处理
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// 实例化HttpTransportSE
		HttpTransportSE httpSE = new HttpTransportSE(endPoint);// 创建HttpTransportSE对象，通过HttpTransportSE.call()调用WebService
		try{
            httpSE.call(nameSpace+methodName, envelope);
		}catch(Exception e){
			Log.i("exception", "访问无参数的webservice接口抛出异常信息!");
			e.printStackTrace();
		}
		
		try{
		  SoapObject response = (SoapObject) envelope.getResponse();
		}catch(Exception e){
		    e.printStackTrace();
		}
		// Only a SoapObject body is read. Anything else, such as null left by a failed call, gives
		// null.
		SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
		// A reply needs at least one property; property 0 is turned into the returned string with
		// toString.
		if(object!=null&&!"".equals(object) && !(object.getPropertyCount() == 0)){
			return object.getProperty(0).toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Sends the request without reading any reply. key and value are paired by index, so value
	 * needs at least key.size() entries or get throws IndexOutOfBoundsException. A null key list
	 * throws NullPointerException.
	 */
	public void callWebserviceNo(String methodName,List<String>key,List<String>value) throws IOException,
			XmlPullParserException{
			SoapObject request = new SoapObject(nameSpace,methodName);
			// 设置自定义SoapHeader
			Element[] header = new Element[1];
			header[0]=new Element();
			header[0].setName("systemID");
			Element userName = new Element();
			userName.setName("userID");
			userName.addChild(Node.TEXT, uesr_name);
			header[0].addChild(Node.ELEMENT, userName);
			Element passWord = new Element();
			passWord.setName("password");
			passWord.addChild(Node.TEXT, uesr_password);
			header[0].addChild(Node.ELEMENT, passWord);
			// 实例化SoapSerializationEnvelope,传入WebService的SOAP协议的版本号
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
			// 设置 SOAP请求头
			envelope.headerOut = header;
			// 设置需调用WebService接口需要传入的参数
			for (int i = 0; i < key.size(); i++) {
				request.addProperty(key.get(i), value.get(i));
			}
			// 设置SoapEnvelope
			envelope.bodyOut = request;
			// 按.Net开发的WebService处理
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			// 实例化HttpTransportSE
			HttpTransportSE httpSE = new HttpTransportSE(endPoint);// 创建HttpTransportSE对象，通过HttpTransportSE.call()调用WebService

            httpSE.call(nameSpace+methodName, envelope);
    }
	
	/**
	 * 访问服务器端的有参数有返回值的函数
	 * @param methodName :就是方法的名称，而不是对应的xml的标签。
	 * @param key
	 * @param value
	 * @return
	 */
	public String callWebservice(String methodName,List<String>key,List<String>value){
            SoapObject request = new SoapObject(nameSpace,methodName);
            // 设置自定义SoapHeader
            Element[] header = new Element[1];
            header[0]=new Element();
            header[0].setName("systemID");
            Element userName = new Element();
            userName.setName("userID");
            userName.addChild(Node.TEXT, uesr_name);
            header[0].addChild(Node.ELEMENT, userName);
            Element passWord = new Element();
            passWord.setName("password");
            passWord.addChild(Node.TEXT, uesr_password);
            header[0].addChild(Node.ELEMENT, passWord);
            // 实例化SoapSerializationEnvelope,传入WebService的SOAP协议的版本号
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);

            // 设置 SOAP请求头
            envelope.headerOut = header;
            // 设置需调用WebService接口需要传入的参数
            if (key !=null){
                for (int i = 0; i < key.size(); i++) {
                    request.addProperty(key.get(i), value.get(i));
                }
            }
            // 设置SoapEnvelope
            envelope.bodyOut = request;
            // 按.Net开发的WebService处理
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpSE = new HttpTransportSE(endPoint);// 创建HttpTransportSE对象，通过HttpTransportSE.call()调用WebService
            try{
                httpSE.call(nameSpace+methodName, envelope);
            }catch(Exception e){
                Log.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
                e.printStackTrace();
            }
            SoapObject object = null;
            try{
                 // When bodyIn is not a SoapObject, the cast throws ClassCastException, which is
                 // caught and gives null.
                 object= (SoapObject) envelope.bodyIn;

            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
            if(object!=null&&!"".equals(object) && !(object.getPropertyCount() == 0)){
                return object.getProperty(0).toString();
            }else{
                return null;
            }
	}
	/**
	 * 
	 * @param methodName:接口名称
	 * @param key：参数的key
	 * @param value:参数的value
	 * @return
	 */
	public String callWebserviceNew(String methodName,List<String>key,List<Object>value){
		SoapObject request = new SoapObject(nameSpace,methodName);
		// 设置自定义SoapHeader
		Element[] header = new Element[1];
		header[0]=new Element();
		header[0].setName("systemID");
		Element userName = new Element();
		userName.setName("userID");
		userName.addChild(Node.TEXT, uesr_name);
		header[0].addChild(Node.ELEMENT, userName);
		Element passWord = new Element();
		passWord.setName("password");
		passWord.addChild(Node.TEXT, uesr_password);
		header[0].addChild(Node.ELEMENT, passWord);
		// 实例化SoapSerializationEnvelope,传入WebService的SOAP协议的版本号
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);

		// 设置 SOAP请求头
		envelope.headerOut = header;
		// 设置需调用WebService接口需要传入的参数
		for (int i = 0; i < key.size(); i++) {
			request.addProperty(key.get(i), value.get(i));
		}
		// 设置SoapEnvelope
		envelope.bodyOut = request;
		// 按.Net开发的WebService处理
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE httpSE = new HttpTransportSE(endPoint);// 创建HttpTransportSE对象，通过HttpTransportSE.call()调用WebService
		try{
			httpSE.call(nameSpace+methodName, envelope);
		}catch(Exception e){
			Log.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
			e.printStackTrace();
		}
		SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
		if(object!=null&&!"".equals(object) && !(object.getPropertyCount() == 0)){
			return object.getProperty(0).toString();
		}else{
			return null;
		}
}
}
