/*
 * Runs a standalone Spring Boot process that starts no web server and hosts the SCIM connector
 * beans and the shared health beans. It pulls in the RabbitMQ setup from RabbitConfig. It switches
 * off the Boot auto-configuration for JDBC, JPA, Elasticsearch and Redis, and it turns on
 * scheduled tasks. Settings come from a properties file under the configured directory.
 */
package org.dalvavo.config;

import org.dalvavo.connector.core.config.RabbitConfig;
import org.dalvavo.spring.property.DalvavoPropertySourceFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.actuate.autoconfigure.metrics.data.RepositoryMetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.jpa.JpaRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The excluded auto-configurations keep Boot from trying to set up datasources, JPA, Elasticsearch
 * or Redis repositories even if those libraries sit on the classpath. The property file path is
 * resolved from the confpath placeholder, and ignoreResourceNotFound lets startup go on when that
 * file is absent.
 */
@Configuration
@SpringBootApplication(exclude = {
        WebMvcAutoConfiguration.class,
        DataSourceAutoConfiguration.class,
        DataSourceTransactionManagerAutoConfiguration.class,
        ElasticsearchDataAutoConfiguration.class,
        HibernateJpaAutoConfiguration.class,
        JpaRepositoriesAutoConfiguration.class,
        RedisAutoConfiguration.class,
        RedisRepositoriesAutoConfiguration.class,
        RepositoryMetricsAutoConfiguration.class})
@Import(RabbitConfig.class)
@ComponentScan(basePackages = {"org.dalvavo.connector.scim", "org.dalvavo.common.beans.health"},
        excludeFilters = {})
@PropertySources(
        @PropertySource(ignoreResourceNotFound=true,
                value="file:${confpath}/conf/properties/scim-connector-rabbitmq.properties",
                factory=DalvavoPropertySourceFactory.class)
)
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        // WebApplicationType.NONE makes the context non-web, so the excluded MVC setup is not
        // needed and no HTTP port is opened.
        final SpringApplication springApplication = new SpringApplicationBuilder()
                .sources(Application.class)
                .web(WebApplicationType.NONE)
                .build();
        // Creates and refreshes the context, which registers the scanned command beans and starts
        // any scheduled tasks.
        springApplication.run(args);
    }

}
