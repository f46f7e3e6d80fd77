/*
 * Routes Netty HTTP requests to handler beans marked with Module and writes their results as
 * response bodies. The static init method scans a package and records, for each Module class, its
 * RequestURI methods with their allowed verbs and parameter names in HANDLER_META_MAP. It then
 * collects Module-annotated Spring beans into USER_HANDLERS; both maps use the annotation value
 * with slashes removed as the key, so init must run before process. process splits the URI into
 * handler and method names, checks the verb, binds query values to parameters by name, invokes the
 * method and hands the result to writeResponse, which adds cookies and keep-alive headers.
 */
package com.zalvovel.netty.utils;

import static io.netty.handler.codec.http.HttpHeaders.Names.CONNECTION;
import static io.netty.handler.codec.http.HttpHeaders.Names.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE;
import static io.netty.handler.codec.http.HttpHeaders.Names.COOKIE;
import static io.netty.handler.codec.http.HttpHeaders.Names.SET_COOKIE;
import static io.netty.handler.codec.http.HttpHeaders.Values.KEEP_ALIVE;

import com.zalvovel.common.utils.AnnUtils;
import com.zalvovel.common.utils.AsmUtils;
import com.zalvovel.common.utils.BeanUtils;
import com.zalvovel.common.utils.JSONUtil;
import com.zalvovel.netty.http.annotation.Module;
import com.zalvovel.netty.http.annotation.RequestMethod;
import com.zalvovel.netty.http.annotation.RequestURI;
import com.zalvovel.netty.http.bean.RequestContext;
import com.zalvovel.netty.http.bean.ResponseContext;
import com.zalvovel.netty.http.meta.HandlerMeta;
import com.zalvovel.netty.http.meta.HandlerMethodMeta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.ServerCookieEncoder;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * HttpHandlerUtils,message parse as Request or Response
 * 
 */
public class HttpHandlerUtils {
	private static final Logger logger = Logger.getLogger(HttpHandlerUtils.class);
	/**
	 * Filled only by init: module name without slashes to that class's method metadata, which
	 * process reads on every request.
	 */
	private static final Map<String, HandlerMeta> HANDLER_META_MAP = new HashMap<String, HandlerMeta>();
	/**
	 * Same keys as HANDLER_META_MAP, holding the Spring bean that process invokes the reflected
	 * method on.
	 */
	private static final Map<String, Object> USER_HANDLERS = new HashMap<String, Object>();
	/**
	 * Used when there is no ResponseContext or it sets no Content-Type; its text/json prefix makes
	 * writeResponse send {} for empty results.
	 */
	private static final String CONTENTTYPE = "text/json; charset=UTF-8";
	
	/**
	 * init method
	 * @param context
	 * @param pack
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static final void init(ApplicationContext context, String pack)  throws ClassNotFoundException, IOException{
		Set<Class<?>> classes = AnnUtils.getAllClasses(pack);
		for (Class<?> c : classes) {
			Module httpHandler = c.getAnnotation(Module.class);
			// Classes without Module are skipped, so unannotated classes in the package never
			// become routes.
			if (httpHandler != null) {
				init(c, httpHandler);
			}
		}
		// Runs after the scan; process needs both the metadata and the bean for a request to
		// succeed.
		initUserHandlers(context);
	}

	private static final <T> void  init(Class<T> handlerClass, Module handler) {
		if(logger.isDebugEnabled()){
			logger.debug("init from annotation ===========" + handlerClass);
		}
		// For example the value /user/ becomes user, which is the form getHandlerName extracts
		// from the first URI segment.
		String handlerName = handler.value().replace("/", "");
		
		// getDeclaredMethods returns only methods declared on this class, non-public ones included
		// and inherited ones excluded.
		Method[] methods = handlerClass.getDeclaredMethods();
		Map<String, HandlerMethodMeta> methodMap = new ConcurrentHashMap<String, HandlerMethodMeta>(16);
		for (Method method : methods) {
			RequestURI action = method.getAnnotation(RequestURI.class);
			if (action != null) {
				String methodAlias = action.value().replace("/", "");
				RequestMethod[] methodType = action.method();
				
				// Names come from AsmUtils in declaration order, so params[i] lines up with
				// getParameterTypes()[i] when process binds arguments.
				String[] params = AsmUtils.getMethodParamNames(method);
				HandlerMethodMeta methodMeta = new HandlerMethodMeta(methodAlias,methodType, method, params);
				// Two methods with the same alias overwrite each other, and getDeclaredMethods
				// gives no fixed order, so which one wins is not defined.
				methodMap.put(methodAlias, methodMeta);
			}
		}
		HandlerMeta handlerMeta = new HandlerMeta(handlerName, 	methodMap);
		// A second class with the same module name replaces the first one's metadata.
		HANDLER_META_MAP.put(handlerName, handlerMeta);
		
		if(logger.isDebugEnabled()){
			logger.debug(HANDLER_META_MAP);
		}
	}
	
	/**
	 * get all @link com.zalvovel.netty.http.annotation.Module define instances from
	 * Spring's context
	 *
	 * @param context
	 */
	private static final void initUserHandlers(ApplicationContext context) {
		String[] names = context.getBeanDefinitionNames();
		if (names != null) {
			for (String name : names) {
				// getBean is called for every definition, so beans not yet created get
				// instantiated here.
				Object bean = context.getBean(name);
				Module annotation = bean.getClass().getAnnotation(Module.class);
				if (annotation != null) {
					String moduleName = annotation.value().replace("/", "");
					// A later bean with the same module name replaces the earlier one.
					USER_HANDLERS.put(moduleName, bean);
				}
			}
		}
	}
	
	
	
	public static final String getHandlerName(HttpRequest request) {
		String uri = request.getUri();
		// Searching from index 1 skips the leading slash; for /user/get?id=1 the index is 5 and
		// user is returned, while /user alone gives null.
		int index = uri.indexOf("/",1);
		if(index != -1){
			return uri.substring(1, index);
		}
		return null;
	}
	
	public static final String getHandlerMethodName(HttpRequest request) {
	    String uri = request.getUri();
	    int index = uri.indexOf("/",1);
        // For /user/get?id=1, index is 5 and ? is at 9, so substring(6, 9) yields get.
        boolean containsParameters = uri.contains("?");
        String methodName = null;
        if(containsParameters){
            methodName = uri.substring(index + 1, uri.indexOf("?"));
        } else {
            methodName = uri.substring(index + 1);
        }
        
        return methodName;
    }
	
	/**
	 * check Request Method GET or POST, returns an error message if the
	 * request method is not allowed, otherwise null
	 * 
	 * @param request
	 * @param handlerMethodMeta
	 * @return
	 */
	private static final String checkMethod(HttpRequest request, HandlerMethodMeta handlerMethodMeta){
		RequestMethod[] methods =  handlerMethodMeta.getMethodType();
		// Two entries are taken to mean both GET and POST are allowed, with no check on what the
		// entries are.
		if(methods.length == 2){
			return null;
		}
		RequestMethod realType = null;
		// The last non-null entry decides; an empty or all-null array leaves realType null and the
		// request passes.
		for(RequestMethod method : methods){
			if(method != null){
				realType = method;
			}
		}
		// Any verb other than GET counts as POST here, so a PUT to a GET-only method gets the POST
		// message.
		boolean isGet = request.getMethod().equals(HttpMethod.GET);
		if(realType == RequestMethod.GET && !isGet){
			return "Method.POST is not supported!";
		}
		if(realType == RequestMethod.POST && isGet){
			return "Method.GET is not supported!";
		}
		return null;
	}
	
	
	/**
	 * process message
	 * @param context
	 * @param request
	 * @param currentObj
	 * @param ctx
	 * @param queryMap
	 * @param queryContent
	 * @return
	 */
	public static final Object process(ApplicationContext context,HttpRequest request, HttpObject currentObj,
			ChannelHandlerContext ctx, Map<String, String> queryMap, String queryContent) {
		// Stays null unless the handler method declares a ResponseContext parameter, in which case
		// the handler can set response headers through it.
		ResponseContext responseContext = null;
		try {
			if(logger.isDebugEnabled()){
				logger.debug("paras=" + queryMap);
			}
			
			String uri = request.getUri();
			if("/favicon.ico".equals(uri)){
				// Returning null writes nothing, so favicon requests get no reply from here.
				return null;
			}
			
			String handlerName = getHandlerName(request);
			String methodName = getHandlerMethodName(request);
			
			HandlerMeta handlerMeta = getHandlerMeta(handlerName);
			if (handlerMeta == null) {
				logger.warn("no handler ["+handlerName+"] found.");
				// Error strings and caught exceptions are returned without being written; null
				// means a response was written or the request was ignored.
				return "bad url request!";
			}
			Object handlerObj = USER_HANDLERS.get(handlerName);
			HandlerMethodMeta handlerMethodMeta = handlerMeta.getMethodMeta(methodName);
			if (handlerMethodMeta == null) {
				logger.warn("no Method ["+methodName+"] found in "+handlerName);
				return "bad url request!";
			}
			//check Method
			String checkMsg = checkMethod(request, handlerMethodMeta);
			if(checkMsg != null){
				return checkMsg;
			}
			Method method = handlerMethodMeta.getMethod();
			Class<?>[] parameterTypes = method.getParameterTypes();
			String[] params = handlerMethodMeta.getParams();
			Object[] args = new Object[parameterTypes.length];
			// With a null queryMap every argument stays null, and invoke then throws for primitive
			// parameters; the catch below returns that exception.
			if (queryMap != null) {
				for (int i = 0; i < params.length; i++) {
					String param = queryMap.get(params[i]);
					// Context objects are injected by type regardless of the parameter's name;
					// other types are converted from the query value, which is null when the key
					// is absent.
					if(parameterTypes[i] == RequestContext.class){
						args[i] = new RequestContext(request, queryMap);
					}else if(parameterTypes[i] == ResponseContext.class){
						responseContext = new ResponseContext();
						args[i] = responseContext;
					}else{
						args[i] = BeanUtils.getRealVal(parameterTypes[i], param);
					}
				}
			}
			String resultJson = null;
			
			Object res = method.invoke(handlerObj, args);
			
			if(logger.isDebugEnabled()){
				logger.debug("invoke >> "+handlerName+"."+methodName);
			}
			
			
			// A String result is sent as it is, unquoted; any other value, null included, goes
			// through JSONUtil.
			if(res instanceof String){
				resultJson = (String)res;
			}else{
				resultJson = JSONUtil.toJson(res);
			}
			// Written only after invoke returns, so headers the handler put into responseContext
			// during the call are included.
			writeResponse(request, responseContext, currentObj, resultJson, ctx);
			return null;
		} catch (Exception e) {
			// Exceptions thrown by the handler arrive wrapped in InvocationTargetException from
			// Method.invoke.
			return e;
		}
	}

	private static final HandlerMeta getHandlerMeta(String handlerName) {
		if (handlerName == null) {
			return null;
		}
		return HANDLER_META_MAP.get(handlerName);
	}
	
	private static final String getContentType(ResponseContext responseContext){
		String contentType = CONTENTTYPE;
		Map<String, Object> headers = null;
		if(responseContext != null){
			headers = responseContext.getHeaders();
			// The lookup uses the exact key Content-Type as a map key; any other spelling is not
			// seen.
			String userContentType = (String)headers.get(CONTENT_TYPE);
			if(userContentType != null){
				contentType = userContentType;
			}
		}
		return contentType;
	}
	
	
	
	/**
	 * write Response
	 * @param request
	 * @param responseContext
	 * @param currentObj
	 * @param resultData
	 * @param ctx
	 * @return
	 */
	public static final  boolean writeResponse(HttpRequest request,
			ResponseContext responseContext, HttpObject currentObj, String resultData, ChannelHandlerContext ctx){
		boolean keepAlive = HttpHeaders.isKeepAlive(request);
		String defaultStr = null;
		String contentType = getContentType(responseContext);
		Map<String, Object> headers = null;
		if(responseContext != null){
			headers = responseContext.getHeaders();
		}
		
		// The default content type gives {} as the empty body, while for example text/html gives
		// an empty string.
		if(contentType.startsWith("text/json")){
			defaultStr = "{}";
		}else{
			defaultStr = "";
		}
		// Both a null result and the literal text null are replaced, so a handler returning null
		// yields {} under the default type.
		String res = (resultData == null ? defaultStr : (resultData.equals("null") ? defaultStr : resultData));
		ByteBuf contentBuf = Unpooled.copiedBuffer(res, CharsetUtil.UTF_8);
		FullHttpResponse response  = new DefaultFullHttpResponse(
				HttpVersion.HTTP_1_1,
				currentObj.getDecoderResult().isSuccess()? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST, contentBuf);
		response.headers().set(CONTENT_TYPE, contentType);
		// Cookies go in first; a Set-Cookie entry in the user headers below is applied with set
		// and replaces all of them.
		processCookies(request,  response);
		if(headers != null && headers.size()>0){
			for(Entry<String, Object> en : headers.entrySet()){
				// User headers override earlier ones, including Content-Type.
				response.headers().set(en.getKey(), en.getValue());
			}
		}
		// Content-Length is set only for keep-alive; the returned flag reports keep-alive.
		if (keepAlive) {
			response.headers().set(CONTENT_LENGTH,
					response.content().readableBytes());
			response.headers().set(CONNECTION, KEEP_ALIVE);
		}
		// ctx.write queues the response without flushing it.
		ctx.write(response);
		return keepAlive;
	}
	
	/**
	 * write Response
	 * @param request
	 * @param responseContext
	 * @param status
	 * @param ctx
	 * @return
	 */
	public static final  boolean writeResponse(HttpRequest request,
			ResponseContext responseContext, HttpResponseStatus status, ChannelHandlerContext ctx){
		boolean keepAlive = HttpHeaders.isKeepAlive(request);
		String contentType = getContentType(responseContext);
		// The status is serialized into the body with JSONUtil while the HTTP status stays OK, and
		// only the Content-Type from responseContext is applied.
		FullHttpResponse response  = new DefaultFullHttpResponse(
				HttpVersion.HTTP_1_1,
				HttpResponseStatus.OK, Unpooled.copiedBuffer(JSONUtil.toJson(status), CharsetUtil.UTF_8));
		response.headers().set(CONTENT_TYPE, contentType);
		processCookies(request,  response);
		if (keepAlive) {
			response.headers().set(CONTENT_LENGTH,
					response.content().readableBytes());
			response.headers().set(CONNECTION, KEEP_ALIVE);
		}
		ctx.write(response);
		return keepAlive;
	}
	
	
	private static final void processCookies(HttpRequest request,  HttpResponse response){
		// Every incoming cookie is echoed back as a Set-Cookie header; a new random jSessionId is
		// added when the header is missing, decodes to no cookies, or has no cookie named exactly
		// jSessionId.
		String cookieString = request.headers().get(COOKIE);
		boolean firstLogin = false;
		if(cookieString != null){
			Set<Cookie> cookies = CookieDecoder.decode(cookieString); 
			boolean hasSessionId=false; 
			if(!cookies.isEmpty()){ 
				for(Cookie cookie : cookies){ 
				    if(cookie.getName().equals("jSessionId")){ 
				    	hasSessionId=true; 
				    } 
				    response.headers().add(SET_COOKIE,ServerCookieEncoder.encode(cookie)); 
				} 
				if(!hasSessionId){ 
					firstLogin = true;
				}
			}else{
				firstLogin = true;
			}
		}else{
			firstLogin = true;
		}
		if(firstLogin){
			response.headers().add(SET_COOKIE, 
					ServerCookieEncoder.encode("jSessionId", UUID.randomUUID().toString()));
		}
		
	}
	
}
