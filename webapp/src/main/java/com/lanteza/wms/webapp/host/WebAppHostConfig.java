/*
 * Spring MVC set-up of the host stand-in (see WebAppHost): the controllers found under
 * com.lanteza.wms.webapp, JSON through Jackson, and the views as FreeMarker templates under
 * classpath:/views/ (view name + ".ftl").
 */
package com.lanteza.wms.webapp.host;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Configuration
@EnableWebMvc
@ComponentScan(basePackages = "com.lanteza.wms.webapp", excludeFilters = @ComponentScan.Filter(type = org.springframework.context.annotation.FilterType.REGEX, pattern = "com\\.lanteza\\.wms\\.webapp\\.host\\..*"))
public class WebAppHostConfig implements WebMvcConfigurer
{
	@Bean
	public FreeMarkerConfigurer freeMarkerConfigurer()
	{
		FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
		configurer.setTemplateLoaderPath("classpath:/views/");
		// Templates are read as UTF-8.
		configurer.setDefaultEncoding("UTF-8");
		return configurer;
	}

	@Override
	public void configureViewResolvers(ViewResolverRegistry registry)
	{
		// With the loader path above, view "WMSResponse" resolves to
		// classpath:/views/WMSResponse.ftl.
		registry.freeMarker().suffix(".ftl");
	}
}
