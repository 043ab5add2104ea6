/*
 * Defines the app's Dagger component tree in Hilt's standard layout: a singleton root, then
 * activity-retained, activity, view-model, fragment, view, view-with-fragment and service
 * components, each with its scope annotation. Each abstract component lists the injector and
 * entry-point interfaces it satisfies, which decides where each class gets its dependencies: App
 * and the two receivers from SingletonC, MainActivity and PairingActivity from ActivityC, and the
 * three services from ServiceC. The nested Builder interfaces, bound by the builder modules, are
 * how Hilt's component managers create child components, and Dagger supplies the concrete
 * implementations.
 */
package com.jaltevia.signage;

import com.jaltevia.signage.logging.EntryPoints;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import javax.inject.Singleton;

import logging.LogUploader;

public final class App_HiltComponents {
  /**
   * Never instantiated; the class only groups the nested components and modules.
   */
  private App_HiltComponents() {
  }

  @DisableInstallInCheck
  public interface ServiceCBuilderModule {
    /**
     * Binds ServiceC.Builder to the type ServiceComponentManager asks for, so each service can
     * obtain its own ServiceC.
     */
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @DisableInstallInCheck
  public interface ActivityRetainedCBuilderModule {
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  @DisableInstallInCheck
  public interface ActivityCBuilderModule {
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @DisableInstallInCheck
  public interface ViewModelCBuilderModule {
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @DisableInstallInCheck
  public interface ViewCBuilderModule {
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @DisableInstallInCheck
  public interface FragmentCBuilderModule {
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @DisableInstallInCheck
  public interface ViewWithFragmentCBuilderModule {
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Singleton
  public abstract static class SingletonC implements App_GeneratedInjector,
      AdminReceiver_GeneratedInjector,
      BootReceiver_GeneratedInjector,
      ScreenCaptureService.ScreenCaptureEntryPoint,
      EntryPoints.LogUploaderEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
    /**
     * Lets code that holds the singleton component read the CredentialsRepository binding
     * directly.
     */
    public abstract CredentialsRepository credentials();

    @Override
    public abstract void injectApp(App app);

    @Override
    public abstract void injectAdminReceiver(AdminReceiver adminReceiver);

    @Override
    public abstract void injectBootReceiver(BootReceiver bootReceiver);

    /**
     * Declared by one of the listed entry points, so code outside injection can reach the
     * singleton LogUploader.
     */
    @Override
    public abstract LogUploader logUploader();
  }

  /**
   * Sits between SingletonC and ActivityC; the builder entry point it implements is how each
   * activity's ActivityC is created.
   */
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    public interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * One per activity instance; it also hands out fragment and view builders, which makes it the
   * parent of FragmentC and ViewC.
   */
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      PairingActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Override
    public abstract void injectMainActivity(MainActivity mainActivity);

    @Override
    public abstract void injectPairingActivity(PairingActivity pairingActivity);

    public interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Feeds HiltViewModelFactory through its entry point; view-model-scoped bindings live here.
   */
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    public interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Child of ActivityC; it builds ViewWithFragmentC for views attached under a fragment.
   */
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    public interface Builder extends FragmentComponentBuilder {
    }
  }

  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    public interface Builder extends ViewComponentBuilder {
    }
  }

  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    public interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * One per service instance; DeviceCommandService, LocationService and ScreenCaptureService are
   * injected from here, not from SingletonC.
   */
  @ServiceScoped
  public abstract static class ServiceC implements DeviceCommandService_GeneratedInjector,
      LocationService_GeneratedInjector,
      ScreenCaptureService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Override
    public abstract void injectDeviceCommandService(DeviceCommandService deviceCommandService);

    @Override
    public abstract void injectLocationService(LocationService locationService);

    @Override
    public abstract void injectScreenCaptureService(ScreenCaptureService screenCaptureService);

    public interface Builder extends ServiceComponentBuilder {
    }
  }
}
